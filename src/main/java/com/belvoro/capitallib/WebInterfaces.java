/*
 * Holds the HTTP endpoint templates that the app's network code reads, as mutable static strings
 * built by joining a host field to a path and query. Most templates are String.format patterns
 * whose %d and %s slots take ids, search words and page numbers. Many end in an open parameter
 * such as Pages= or kw= that the caller appends. The URL fields copy the host fields only when the
 * class is initialised, so after any host field is reassigned, resetWebInterfaces must be called
 * to rebuild the templates from the current hosts.
 */
package com.belvoro.capitallib;

/**
 * Has no instance members; every field is static and shared by all callers in the process.
 */
public class WebInterfaces {
	
    /**
     * Host fields are plain, non-final statics so they can be reassigned at run time. A new value
     * reaches the URL fields only after resetWebInterfaces runs, because the concatenations below
     * are evaluated once, in textual order, when the class is initialised.
     */
    public static String DOMAIN = "m.library.example";   
    public static String ENG_DOMAIN = "eng.library.example"; 
    public static String JOUR_DOMAIN = "jour.library.example"; 
    public static String NP_DOMAIN = "newspaper.library.example";
    public static String QW_DOMAIN = "qw.library.example";
    public static String BOOK_DOMAIN = "book.library.example";
    public static String WAP_DOMAIN = "mc.library.example";
    
	//登陆地址
	public static String LOGIN_URL = "http://"+DOMAIN+"/%d?xc=4&backurl=";
	
	//登陆参数
	public static String LOGIN_PARAM = "http://"+WAP_DOMAIN+"/api/phone/opacLogin.jspx?schoolid=%d&userType=0&username=%s&password=%s";

	//PC登陆参数
	public static String LOGIN_PARAM_PC = "http://"+WAP_DOMAIN+"/user/login/loginForm.jspx?schoolid=%d&userType=0&username=%s&password=%s";
	
	//补全个人信息
	public static String LOGIN_COMPLETE = "http://"+WAP_DOMAIN+"/api/phone/opacRegist.jspx?regCode=%s&userinfo.opacCode=%s&userinfo.opacPin=%s&schoolid=%d"
			+ "&userinfo.phone=%s&userinfo.email=%s&userinfo.displayname=%s&userinfo.rcvType=%s&userinfo.rcvSmsstartHour=%s&userinfo.rcvSmsendHour=%s";

	//频道信息列表获取地址
	public static String CHANNEL_INFORMATION_DATA = "http://"+DOMAIN+"/areas/clcn/iread_irdxc.jsp";
	
	//个人频道-图书借阅信息
	public static String CHANNEL_PERSONAL = "http://"+WAP_DOMAIN+"/";	
	
	/**
	 * Same query as URL_HOTBOOK, with the school id as its only %d slot; like the other fixed
	 * vendor hosts, it does not use the host fields above.
	 */
	public static String URL_CHAPTER = "http://m.vendor.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=book";
	
	//热门图书
	public static String URL_HOTBOOK = "http://m.vendor.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=book";
	
	//热门期刊
	public static String URL_JOURNAL = "http://m.vendor.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=jour";
	
	//热门报纸
	public static String URL_NEWSPAPER = "http://m.vendor.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=np";
	
	//热门视频
	public static String URL_VIDEO = "http://www.media.example/ipad/getdata.aspx?action=hot&page=1&count=20&u=&type=2";
		
	//学/图书馆快讯
	public static String URL_HOMENEWS = "http://m.vendor.example/api/group/phoneAreaSchoolInfo.jspx?schoolid=%d";
	
	//论文搜索
	public static String THESIS_SEARCH_URL = "http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=searchThesis&Pages=";


	//资讯搜索
	public static String NEWS_SEARCH_URL = "http://dx.search.example:8181/news/majax.jhtml?sw=%s&p.pageSize=10&p.pageNum="; 

	//网页搜索
	public static String WEBPAGE_SEARCH_URL = "http://dx.search.example:8181/webpage/majax.jhtml?sw=%s&p.pageSize=10&p.pageNum="; 

	//图书搜索
	public static String URL_SEARCH = "http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=search&Pages=";
	
	//联合检索请求地址
	public static String BOOK_SEARCH_REQUEST_URL_SORT = "http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=search&searchtype=1&Sort=3&Pages=";
	/***********************图书********************************/
	//巨灵图书资源详细页面：
	public static String DETAIL_PATH = "views/specific/iphone/";

	// 搜索历史统计
	public static String SEARCH_HISTORY_URL = "http://"+WAP_DOMAIN+"/api/hisfav/search/addSearch.jspx?"
			+ "searchDomain=%s&classifyId=%d&userName=&formula=%%28%%E6%%89%%80%%E6%%9C%%89%%E5%%AD%%97%%E6%%AE%%B5%%3D%s%%29"
			+ "&sw=%s&ec=gbk&searchNum=";

	
	/***********************图书********************************/
	public static String BOOK_URL_HOST = "http://"+BOOK_DOMAIN+"/";

	/**
	 * Has no format slots, and its literal % escapes would be read as format specifiers, so it
	 * must be used as-is rather than passed through String.format.
	 */
	public static String EPUB_CONTENT_URL = "http://"+BOOK_DOMAIN+"/views/specific/mobilejson/"
	    				   +"searchBookContentbyjson.jsp?ssnum=10529813&dxid=000002140050&id=75395"
	    				   +"&bname=%E5%BE%92%E6%AD%A5%C2%B7%E5%8A%A0%E5%BE%B7%E6%BB%A1%E9%83%BD%E5%88%B0%E6%8B%89%E8%90%A8"
	    				   +"&d=B4588D94564A194A9AC799A82C5725FA";
	
	/**
	 * The %s slot takes the category id and the page number is appended after Pages=.
	 */
	public static String BOOK_CATEGORY_URL = "http://"+BOOK_DOMAIN+"/search?channel=search&json=mjson&fenleiID=%s&Pages=";

	/**
	 * Same category query as BOOK_CATEGORY_URL plus an empty sw, searchtype=1 and Sort=3.
	 */
	public static String BOOK_CATEGORY_DATAIL_REQUEST_URL_SORT = "http://"+BOOK_DOMAIN+"/search?channel=search&json=mjson&fenleiID=%s&sw=&searchtype=1&Sort=3&Pages=";
	/***********************期刊********************************/

	public static String JourURL_SEARCH = "http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=searchJour&Pages=";//期刊搜索

	/*************** 期刊按发行时间排序***************/
	public static String JOURNAL_SEARCH_REQUEST_URL_SORT_BY_TIME="http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=searchJour&Sort=1&Pages=";

	/**
	 * Root of the journal host, for callers that build journal paths themselves.
	 */
	public static String JOURNAL_URL_HOST = "http://"+JOUR_DOMAIN+"/";

	public static String JOURNAL_CATEGORY_URL = "http://"+JOUR_DOMAIN+"/views/specific/mobilejson/jourclassifybyjson.jsp";	
	
	/**
	 * The only journal template served from ENG_DOMAIN, so changing JOUR_DOMAIN does not move it.
	 */
	public static String JOURNAL_ALL_CATEGORY_URL = "http://"+ENG_DOMAIN+"/magguide?go=magsearch&isort=0&f=%s&json=mjson&pages=";

	/*************** 期刊目录和文章***************/
	public static String JOURNAL_CONTENT_URL = "http://"+JOUR_DOMAIN+"/views/specific/mobilejson/searchJourInfobyjson.jsp?showinfo=true&magid=%s&Pages=%d";

	/**
	 * Same page as JOURNAL_CONTENT_URL but without showinfo and paging, taking only the magid
	 * value.
	 */
	public static String JOUR_MAGID_URL="http://"+JOUR_DOMAIN+"/views/specific/mobilejson/searchJourInfobyjson.jsp?magid=%s";

   /*********************************************************/
	public static String JOUR_CONTENT = "http://"+JOUR_DOMAIN+"/views/specific/iphone/";
   /***********************报纸********************************/

	public static String NEWSPAPERURL_SEARCH = "http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=searchNP&Pages=";

	public static String NEWSPAPERURL_HOST = "http://"+NP_DOMAIN+"/";
	/**
	 * Has no format slot; the paper id is appended directly after npid=.
	 */
	public static String NEWSPAPER_CATELOG="http://"+NP_DOMAIN+"/views/specific/mobilejson/searchNPInfobyjson.jsp?npid=";//检索报纸目录
	
	/**
	 * The single %s slot takes the npid value.
	 */
	public static String NP_DATE_BASE_URL = "http://"+NP_DOMAIN+"/views/specific/mobilejson/searchNpDatebyjson.jsp?npid=%s";
	/**
	 * Slots in order are the np_id string, then year, month and day as integers. %02d pads month
	 * and day to two digits, so a month of 3 and a day of 7 become 03 and 07. The page number is
	 * appended after Pages=.
	 */
	public static String NP_DATA_LIST_URL = "http://"+NP_DOMAIN+"/searchNP?channel=searchNP&json=mjson&np_id=%s&date=%d.%02d.%02d&Pages=";
	// 列出分类，以及分类下的data
	public static String NP_CATE_URL = "http://"+NP_DOMAIN+"/views/specific/mobilejson/searchNPInfobyjson.jsp?tag=npclassify";
	//列出报纸内容
	public static String NP_CONTENT_URL = "http://"+NP_DOMAIN+"/views/specific/mobilejson/searchNPInfobyjson.jsp?showinfo=true&npid=%s&page=%d";
	
	/**********************/
	public static String CHAPTERSURL_SEARCH = "http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=goqw.jsp&xc=json&Pages=";

	/**
	 * Unlike the other host roots it has no trailing slash, so any path appended to it needs its
	 * own leading slash.
	 */
	public static String CHAPTERSURL_HOST = "http://"+QW_DOMAIN+"/views/specific/mobilessreader";//纸质图书详细信息

	/********************/		
	public static String VIDEOSURL_SEARCH = "http://www.media.example/ipad/getdata.aspx?action=searchtopic&kw=";
		/**************************/

	public static String CHAPTER_SEARCH = "http://"+QW_DOMAIN+"/getPage?channel=goqw.jsp&sw=%s&xc=json&Page=";//返回该页内容

	// home page
	public static String HOMEPAGE_URL = "http://"+DOMAIN+"/";

	/**
	 * The %s slot takes the dxNumber value.
	 */
	public static String JOURNAL_INFO_REQUEST_URL = "http://"+JOUR_DOMAIN+"/views/specific/mobilejson/searJourInfobydxid.jsp?dxNumber=%s";
	/*********************iphone版本访问详细页面的要用到的URL************************************/
	public static String IPhoneBookread = "http://"+BOOK_DOMAIN+"/views/specific/iphone/";
	/**********************************************************/
	public static void resetWebInterfaces() {
		// Rebuilds the URL fields from the current host fields; templates on fixed hosts are
		// rewritten to their literal values, which undoes any run-time change made to them
		// directly. Only URL fields are written here, so new host values must be assigned before
		// this is called.
		LOGIN_URL = "http://"+DOMAIN+"/%d?xc=4&backurl=";
		// Takes the same school id, username and password as LOGIN_PARAM_PC; the two differ only
		// in their path on WAP_DOMAIN.
		LOGIN_PARAM = "http://"+WAP_DOMAIN+"/api/phone/opacLogin.jspx?schoolid=%d&userType=0&username=%s&password=%s";
		LOGIN_PARAM_PC = "http://"+WAP_DOMAIN+"/user/login/loginForm.jspx?schoolid=%d&userType=0&username=%s&password=%s";
		// Format arguments go in this order: regCode, opacCode, opacPin, schoolid, phone, email,
		// displayname, rcvType, rcvSmsstartHour, rcvSmsendHour. The schoolid is the only %d slot
		// and must be an integer type, since any other value makes String.format throw
		// IllegalFormatConversionException.
		LOGIN_COMPLETE = "http://"+WAP_DOMAIN+"/api/phone/opacRegist.jspx?regCode=%s&userinfo.opacCode=%s&userinfo.opacPin=%s&schoolid=%d"
				+ "&userinfo.phone=%s&userinfo.email=%s&userinfo.displayname=%s&userinfo.rcvType=%s&userinfo.rcvSmsstartHour=%s&userinfo.rcvSmsendHour=%s";
		CHANNEL_INFORMATION_DATA = "http://"+DOMAIN+"/areas/clcn/iread_irdxc.jsp";
		CHANNEL_PERSONAL = "http://"+WAP_DOMAIN+"/";	
		URL_CHAPTER = "http://m.vendor.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=book";
		URL_HOTBOOK = "http://m.vendor.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=book";
		URL_JOURNAL = "http://m.vendor.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=jour";
		URL_NEWSPAPER = "http://m.vendor.example/api/group/hotinfo/hotInfo.jspx?schoolid=%d&hot=np";
		// A fixed first page of 20 items with no format slots.
		URL_VIDEO = "http://www.media.example/ipad/getdata.aspx?action=hot&page=1&count=20&u=&type=2";
		URL_HOMENEWS = "http://m.vendor.example/api/group/phoneAreaSchoolInfo.jspx?schoolid=%d";
		THESIS_SEARCH_URL = "http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=searchThesis&Pages=";
		// Page size is fixed at 10; the search word fills %s and the page number is appended after
		// p.pageNum=.
		NEWS_SEARCH_URL = "http://dx.search.example:8181/news/majax.jhtml?sw=%s&p.pageSize=10&p.pageNum="; 
		WEBPAGE_SEARCH_URL = "http://dx.search.example:8181/webpage/majax.jhtml?sw=%s&p.pageSize=10&p.pageNum="; 
		URL_SEARCH = "http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=search&Pages=";
		BOOK_SEARCH_REQUEST_URL_SORT = "http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=search&searchtype=1&Sort=3&Pages=";
		DETAIL_PATH = "views/specific/iphone/";
		// Each %% becomes a single % after String.format, so %%28 is emitted as %28 and the
		// formula stays percent-encoded. The live slots, in order, are searchDomain %s, classifyId
		// %d, the formula's %s and sw %s. The count is appended after searchNum=.
		SEARCH_HISTORY_URL = "http://"+WAP_DOMAIN+"/api/hisfav/search/addSearch.jspx?"
				+ "searchDomain=%s&classifyId=%d&userName=&formula=%%28%%E6%%89%%80%%E6%%9C%%89%%E5%%AD%%97%%E6%%AE%%B5%%3D%s%%29"
				+ "&sw=%s&ec=gbk&searchNum=";
		BOOK_URL_HOST = "http://"+BOOK_DOMAIN+"/";
		EPUB_CONTENT_URL = "http://"+BOOK_DOMAIN+"/views/specific/mobilejson/"
				+"searchBookContentbyjson.jsp?ssnum=10529813&dxid=000002140050&id=75395"
				+"&bname=%E5%BE%92%E6%AD%A5%C2%B7%E5%8A%A0%E5%BE%B7%E6%BB%A1%E9%83%BD%E5%88%B0%E6%8B%89%E8%90%A8"
				+"&d=B4588D94564A194A9AC799A82C5725FA";
		BOOK_CATEGORY_URL = "http://"+BOOK_DOMAIN+"/search?channel=search&json=mjson&fenleiID=%s&Pages=";
		BOOK_CATEGORY_DATAIL_REQUEST_URL_SORT = "http://"+BOOK_DOMAIN+"/search?channel=search&json=mjson&fenleiID=%s&sw=&searchtype=1&Sort=3&Pages=";
		JourURL_SEARCH = "http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=searchJour&Pages="; 
		JOURNAL_SEARCH_REQUEST_URL_SORT_BY_TIME="http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=searchJour&Sort=1&Pages=";
		JOURNAL_URL_HOST = "http://"+JOUR_DOMAIN+"/";
		JOURNAL_CATEGORY_URL = "http://"+JOUR_DOMAIN+"/views/specific/mobilejson/jourclassifybyjson.jsp";
		JOURNAL_ALL_CATEGORY_URL = "http://"+ENG_DOMAIN+"/magguide?go=magsearch&isort=0&f=%s&json=mjson&pages=";
		JOURNAL_CONTENT_URL = "http://"+JOUR_DOMAIN+"/views/specific/mobilejson/searchJourInfobyjson.jsp?showinfo=true&magid=%s&Pages=%d";
		JOUR_MAGID_URL="http://"+JOUR_DOMAIN+"/views/specific/mobilejson/searchJourInfobyjson.jsp?magid=%s";
		JOUR_CONTENT = "http://"+JOUR_DOMAIN+"/views/specific/iphone/";
		NEWSPAPERURL_SEARCH = "http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=searchNP&Pages=";
		NEWSPAPERURL_HOST = "http://"+NP_DOMAIN+"/";
		NEWSPAPER_CATELOG="http://"+NP_DOMAIN+"/views/specific/mobilejson/searchNPInfobyjson.jsp?npid=";
		NP_DATE_BASE_URL = "http://"+NP_DOMAIN+"/views/specific/mobilejson/searchNpDatebyjson.jsp?npid=%s";
		NP_DATA_LIST_URL = "http://"+NP_DOMAIN+"/searchNP?channel=searchNP&json=mjson&np_id=%s&date=%d.%02d.%02d&Pages=";
		NP_CATE_URL = "http://"+NP_DOMAIN+"/views/specific/mobilejson/searchNPInfobyjson.jsp?tag=npclassify";
		NP_CONTENT_URL = "http://"+NP_DOMAIN+"/views/specific/mobilejson/searchNPInfobyjson.jsp?showinfo=true&npid=%s&page=%d";
		CHAPTERSURL_SEARCH = "http://"+BOOK_DOMAIN+"/jsonsearch.jsp?sw=%s&channel=goqw.jsp&xc=json&Pages=";
		CHAPTERSURL_HOST = "http://"+QW_DOMAIN+"/views/specific/mobilessreader";
		// Has no format slot; the keyword is appended directly after kw=.
		VIDEOSURL_SEARCH = "http://www.media.example/ipad/getdata.aspx?action=searchtopic&kw=";
		// The search word fills %s and the page number is appended after Page=.
		CHAPTER_SEARCH = "http://"+QW_DOMAIN+"/getPage?channel=goqw.jsp&sw=%s&xc=json&Page=";
		HOMEPAGE_URL = "http://"+DOMAIN+"/";
		JOURNAL_INFO_REQUEST_URL = "http://"+JOUR_DOMAIN+"/views/specific/mobilejson/searJourInfobydxid.jsp?dxNumber=%s";
		IPhoneBookread = "http://"+BOOK_DOMAIN+"/views/specific/iphone/";
		// Rebuilt from BOOK_DOMAIN like the others; its two %s slots take the search word and then
		// the gcdomain value.
		ISBN_SEARCH_BASE_URL = "http://"+BOOK_DOMAIN+"/search?Field=4&channel=search&sw=%s&json=mjson&Sort=3&gcdomain=%s";
	}
	
	/**
	 * Declared after resetWebInterfaces, yet it is still set when the class loads, before any
	 * call, because static field initialisers run at class initialisation wherever the methods
	 * sit.
	 */
	public static String ISBN_SEARCH_BASE_URL = "http://"+BOOK_DOMAIN+"/search?Field=4&channel=search&sw=%s&json=mjson&mode=isbn&Sort=3&gcdomain=%s";

}
