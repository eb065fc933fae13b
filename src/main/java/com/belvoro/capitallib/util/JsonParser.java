/*
 * Fetches JSON text from library-service URLs through NetUtil, or takes JSON text directly, and
 * maps it onto the bean classes of the document package. No fields are shared, so calls may run in
 * any order. Methods return results in one of two ways: some build and return a new list or bean,
 * others append to a list the caller passes in and return a count read from the response. Most
 * parse errors are caught and printed, so callers can get partial results. The exceptions are
 * getListHotBook and getCoverImage, which let failures reach the caller.
 */
package com.belvoro.capitallib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.belvoro.capitallib.document.BookDetailUrlInfo;
import com.belvoro.capitallib.document.BookInfo;
import com.belvoro.capitallib.document.CateInfo;
import com.belvoro.capitallib.document.JourCatalogInfo;
import com.belvoro.capitallib.document.JourCategoryInfo;
import com.belvoro.capitallib.document.JourContent;
import com.belvoro.capitallib.document.JourInfo;
import com.belvoro.capitallib.document.JournalDetailInfo;
import com.belvoro.capitallib.document.LoginResultInfo;
import com.belvoro.capitallib.document.NPCatalogInfo;
import com.belvoro.capitallib.document.NPCategoryInfo;
import com.belvoro.capitallib.document.NewsInfo;
import com.belvoro.capitallib.document.NewsSearchResult;
import com.belvoro.capitallib.document.SchoolInfo;
import com.belvoro.capitallib.document.SearchResultInfo;
import com.belvoro.capitallib.document.EpubResult;
import com.belvoro.capitallib.document.VideoSearchInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	
	/**
	 * Builds one BookInfo per entry of the "items" array. Nothing here catches errors on the
	 * response, the "items" array or the href, imgLink and title keys, so any failure there aborts
	 * the whole list and is thrown to the caller.
	 */
	public static List<BookInfo> getListHotBook(String urlpath) throws Exception {
		List<BookInfo> list = new ArrayList<BookInfo>();
		String jsonstr = NetUtil.getString(urlpath);

		JSONObject obj2;
		obj2 = new JSONObject(jsonstr);
		JSONArray array = obj2.getJSONArray("items");
		JSONObject itemobj;
		for (int i = 0; i < array.length(); i++) {
			// opt returns the raw element, so an entry that is not a JSON object fails at this
			// cast rather than being skipped.
			itemobj = (JSONObject) array.opt(i);
			BookInfo bookInfo = new BookInfo();
			// The fixed "&type=epubExtension" suffix is appended to the server's link before it is
			// stored, so "a?id=1" becomes "a?id=1&type=epubExtension".
			bookInfo.setHref(itemobj.getString("href")+"&type=epubExtension");// 链接
			bookInfo.setImgLink(itemobj.getString("imgLink"));// 图片链接
			bookInfo.setTitle(itemobj.getString("title"));// 标题
			// Optional keys each sit in their own try block: getString throws when a key is
			// absent, and the catch then stores a default for that field only.
			try {
				if (itemobj.getString("author") != null
						|| itemobj.getString("author") != "") {
					bookInfo.setAuthor(itemobj.getString("author"));// 作者
				}
			} catch (Exception e) {
				// A missing author becomes an empty string, while the other optional ids below
				// fall back to null. An item without both "author" and "npid" therefore ends with
				// author "" and npid null.
				bookInfo.setAuthor("");
			}

			try {
				if (itemobj.getString("npid") != null
						|| itemobj.getString("npid") != "") {
					bookInfo.setNpid(itemobj.getString("npid"));// npid
				}
			} catch (Exception e) {
				bookInfo.setNpid(null);
			}
			try {
				if (itemobj.getString("magid") != null
						|| itemobj.getString("magid") != "") {
					bookInfo.setMagid(itemobj.getString("magid"));// magid
				}
			} catch (Exception e) {
				bookInfo.setMagid(null);
			}
			try {
				if (itemobj.getString("dxid") != null
						|| itemobj.getString("dxid") != "") {
					bookInfo.setDxid(itemobj.getString("dxid"));//dxid
				}
			} catch (Exception e) {
				bookInfo.setDxid(null);
			}
			
			try {
				if (itemobj.getString("ssnum") != null
						|| itemobj.getString("ssnum") != "") {
					bookInfo.setSsnum(itemobj.getString("ssnum"));//ssnum
				}
			} catch (Exception e) {
				bookInfo.setSsnum(null);
			}
			
			try {
				if (itemobj.getString("isbn") != null
						|| itemobj.getString("isbn") != "") {
					bookInfo.setIsbn(itemobj.getString("isbn"));//isbn
				}
			} catch (Exception e) {
				bookInfo.setIsbn(null);
			}

			try {
				if (itemobj.getString("issn") != null
						|| itemobj.getString("issn") != "") {
					bookInfo.setIssn(itemobj.getString("issn"));// issn
				}
			} catch (Exception e) {
				bookInfo.setIssn(null);
			}
			
			
			try {
				if (itemobj.getString("period") != null
						|| itemobj.getString("period") != "") {
					bookInfo.setPeriod(itemobj.getString("period"));// period
				}
			} catch (Exception e) {
				bookInfo.setPeriod(null);
			}
			

			try {
				if (itemobj.getString("seriesName") != null
						|| itemobj.getString("seriesName") != "") {
					bookInfo.setSeriesName(itemobj.getString("seriesName"));// 系列名称
				}
			} catch (Exception e) {
				bookInfo.setSeriesName(null);
			}

		
			list.add(bookInfo);
		}
		return list;
	}

	// 我的搜索接口，返回搜索结果有关信息
	public static int getSearchResultList(String url,
			List<Map<String, Object>> searchResultList) {
		// Appends one map per result to the caller's list, with the SearchResultInfo under the key
		// "resultInfo", and returns the server's "hitcount". The list is never cleared, so
		// repeated calls keep adding to it.
		Map<String, Object> item;
		int hitcount;
		hitcount = 0;
		try {
		String jsonstr = NetUtil.getString(url);
			// Logs the request URL together with the raw response text.
			Log.i("JsonParser", "url = " + url +"; jsonstr = " + jsonstr);
			if (jsonstr != null) {
				JSONObject obj = new JSONObject(jsonstr);
				// hitcount is assigned before "results" is read. If "results" is missing or
				// malformed, the JSONException is caught and this count is still returned, even
				// though no entries were added.
				hitcount = obj.getInt("hitcount");
				JSONArray results = obj.getJSONArray("results");
				for (int i = 0; i < results.length(); i++) {
					item = new HashMap<String, Object>();
					SearchResultInfo rsltInfo = new SearchResultInfo();
					JSONObject rslt = results.getJSONObject(i);
					// Every field is read independently, and a missing key is silently ignored,
					// leaving that property at the bean's default.
					try {
						rsltInfo.setAuthor(rslt.getString("author"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setCoverUrl(rslt.getString("coverurl"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setPdfUrl(rslt.getString("pdfurl"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setTitle(rslt.getString("title"));
					} catch (Exception e) {
					}
					try {
						// Like the hot-book links, the result URL gets the "&type=epubExtension"
						// suffix appended.
						rsltInfo.setUrl(rslt.getString("url")+"&type=epubExtension");
					} catch (Exception e) {
					}
					try {
						rsltInfo.setYear(rslt.getString("year"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setReadUrl(rslt.getString("readurl"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setContent(rslt.getString("content"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setPagenum(rslt.getString("pageNum"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setFrom(rslt.getString("from"));
					} catch (Exception e) {
					}
					try {
						// The key is read as "knam", not "kname".
						rsltInfo.setKname(rslt.getString("knam"));
					} catch (Exception e) {
					}

					item.put("resultInfo", rsltInfo);
					searchResultList.add(item);
				}
				
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return hitcount;
	}
	
	// 搜索的内容信息，要用int的方式取hitcount
	public static int getContenthit( String url){
		// Returns only the "hitcount" value. A null response, a parse error or any other exception
		// all yield 0, because the catch is empty and catches Exception.
		String jsonstr = "";
		int hitcount;
		hitcount=0;
		try {
			jsonstr = NetUtil.getString(url);
			if(jsonstr!=null){
			JSONObject obj = new JSONObject(jsonstr);
			hitcount = obj.getInt("hitcount");
			}
		} catch (Exception e) {
		}
		return hitcount;
	}
	
	// 期刊内容搜索结果列表，获取失败时返回null
	public static ArrayList<JourContent> getContentJourList( String url){
		
		// Returns null only when the response text is null. On a JSONException partway through,
		// the catch returns whatever entries were already added, so an empty list is not proof
		// that the server had no results.
		ArrayList<JourContent> searchResultList = new ArrayList<JourContent>();;	
		try {
			String jsonstr = NetUtil.getString(url);
			if(jsonstr==null){
				searchResultList = null;
			}else{
				JSONObject obj = new JSONObject(jsonstr);
				JSONArray results = obj.getJSONArray("results");
				for (int i = 0; i < results.length(); i++) {
					JourContent rsltInfo = new JourContent();
					JSONObject rslt = results.getJSONObject(i);
					try {
						rsltInfo.setAuthor(rslt.getString("author"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setCoverUrl(rslt.getString("coverurl"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setPdfUrl(rslt.getString("pdfurl"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setTitle(rslt.getString("title"));
					} catch (Exception e) {
					}
					try {
						// Unlike getSearchResultList, the URL is stored without the epubExtension
						// suffix.
						rsltInfo.setUrl(rslt.getString("url"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setYear(rslt.getString("year"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setId(rslt.getString("id"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setQihao(rslt.getString("qihao"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setKname(rslt.getString("knam"));
					} catch (Exception e) {
					}
					searchResultList.add(rsltInfo);
					}
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	   
		return searchResultList;
	}

	// 报纸内容搜索，结果存入列表，返回命中总数
	public static int getContentNewspaperList(String url,
			List<JourContent> searchResultList) {

		// Same contract as getSearchResultList: results are appended to the caller's list and the
		// server's "hitcount" is returned. If "results" fails to parse after "hitcount" is read,
		// that count is returned with no entries added.
		int hitcount;
		hitcount=0;
		try {
			String jsonstr = NetUtil.getString(url);
			if(jsonstr!=null){
			JSONObject obj = new JSONObject(jsonstr);
			hitcount = obj.getInt("hitcount");

			JSONArray results = obj.getJSONArray("results");
			for (int i = 0; i < results.length(); i++) {
				JourContent rsltInfo = new JourContent();
				JSONObject rslt = results.getJSONObject(i);
				try {
					rsltInfo.setAuthor(rslt.getString("author"));
				} catch (Exception e) {
				}
				try {
					rsltInfo.setCoverUrl(rslt.getString("coverurl"));
				} catch (Exception e) {
				}
				try {
					rsltInfo.setFrom(rslt.getString("from"));
				} catch (Exception e) {
				}
				try {
					rsltInfo.setId(rslt.getString("id"));
				} catch (Exception e) {
				}
				try {
					rsltInfo.setPdfUrl(rslt.getString("pdfurl"));
				} catch (Exception e) {
				}
				try {
					rsltInfo.setTitle(rslt.getString("title"));
				} catch (Exception e) {
				}
				try {
					rsltInfo.setUrl(rslt.getString("url"));
				} catch (Exception e) {
				}
				try {
					rsltInfo.setYear(rslt.getString("year"));
				} catch (Exception e) {
				}

				searchResultList.add(rsltInfo);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	

		return hitcount;
	}
	
	
	// 新闻搜索接口，返回搜索结果有关信息
		public static int getNewSearchResultList(String url,
				List<Map<String, Object>> searchResultList) {
			// Reads the total from "count" and the entries from "hits", unlike the other searches,
			// which use "hitcount" and "results". Each NewsSearchResult is wrapped in a map under
			// "resultInfo".
			Map<String, Object> item;
			int hitcount;
			hitcount = 0;
			try {
				String jsonstr = NetUtil.getString(url);
				if(jsonstr!=null){
				JSONObject obj = new JSONObject(jsonstr);
				hitcount = obj.getInt("count");
				JSONArray results = obj.getJSONArray("hits");
				for (int i = 0; i < results.length(); i++) {
					item = new HashMap<String, Object>();
					NewsSearchResult rsltInfo = new NewsSearchResult();
					JSONObject rslt = results.getJSONObject(i);
					try {
					// content and title are passed through HtmlUtil.html2Text before storing.
					// publishdate and url are stored as received.
					rsltInfo.setContent(HtmlUtil.html2Text(rslt.getString("content")));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setTitle(HtmlUtil.html2Text(rslt.getString("title")));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setPublishdate(rslt.getString("publishdate"));
					} catch (Exception e) {
					}
					try {
						rsltInfo.setUrl(rslt.getString("url"));
					} catch (Exception e) {
					}
					
					item.put("resultInfo", rsltInfo);
					searchResultList.add(item);
				}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			return hitcount;
		}
		

		
		// 加载一级目录
		public static List<CateInfo> getCateInfo( String url){
			// Expects an object holding a "cate" array and returns one CateInfo per element. A
			// null response leaves the list empty, and a missing cid or name only leaves that
			// property unset.
			String jsonstr = "";
			List<CateInfo> cateList = new ArrayList<CateInfo>();
			try {
	
				jsonstr = NetUtil.getString(url);
				if(jsonstr!=null) {
				JSONObject obj = new JSONObject(jsonstr);
				JSONArray results = obj.getJSONArray("cate");
	
				for (int i = 0; i < results.length(); i++) {
						JSONObject cate = results.getJSONObject(i);
						CateInfo cateInfo = new CateInfo();
	
						try {
							cateInfo.setcId(cate.getString("cid"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							cateInfo.setName(cate.getString("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
	
						cateList.add(cateInfo);
					}
			}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	
			return cateList;
		}
	
		// 加载一级目录
		public static List<CateInfo> getJourCateInfo(String url) {
			// Same mapping as getCateInfo, except the response body itself is the top-level array,
			// with no "cate" wrapper.
			String jsonstr = "";
			List<CateInfo> cateList = new ArrayList<CateInfo>();
			try {
	
				jsonstr = NetUtil.getString(url);
				if(jsonstr!=null){
				JSONArray results = new JSONArray(jsonstr);
					for (int i = 0; i < results.length(); i++) {
						JSONObject cate = results.getJSONObject(i);
						CateInfo cateInfo = new CateInfo();
	
						try {
							cateInfo.setcId(cate.getString("cid"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							cateInfo.setName(cate.getString("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
	
						cateList.add(cateInfo);
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	
			return cateList;
		}

	// 期刊搜索之拿类别
	public static int getJourCategoryList(String url,
			List<Map<String, Object>> categoryList) {
		// Appends maps holding a JourCategoryInfo under "categoryInfo" and returns the server's
		// "hitcount".
		Map<String, Object> item;
		int hitcount;
		hitcount = 0;
		try {
			String urlString = NetUtil.getString(url);
			if(urlString!=null){
			
			
			JSONObject obj = new JSONObject(urlString);
			hitcount = obj.getInt("hitcount");
			JSONArray results = obj.getJSONArray("results");
			for (int i = 0; i < results.length() ; i++) {
				item = new HashMap<String, Object>();
				JourCategoryInfo categoryInfo = new JourCategoryInfo();
				JSONObject rslt = results.getJSONObject(i);
	
				try {

				categoryInfo.setMagid(rslt.getString("magid"));	
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					// The server's "kname" key is stored as the magazine name.
					categoryInfo.setMagname(rslt.getString("kname"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					categoryInfo.setKunit(rslt.getString("kunit"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					categoryInfo.setLanguage(rslt.getString("language"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					categoryInfo.setIssn(rslt.getString("issn"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					categoryInfo.setPeriod(rslt.getString("period"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					categoryInfo.setImgLink(rslt.getString("imgLink"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				item.put("categoryInfo", categoryInfo);
				categoryList.add(item);
				}
			// The logged size covers the caller's whole list, including any entries it held before
			// this call.
			Log.i("JsonParser", "期刊解析size():" + categoryList.size());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return hitcount;
	}
	/**
	 * Each catalog entry's name has the caller's zhong text appended. With zhong "期", a name "3"
	 * becomes "3期". Returns null only for a null response; a parse failure returns the entries
	 * added so far.
	 */
	public static ArrayList<JourCatalogInfo> getJourCatalogMagidwheelYear(String url, String zhong) {
		String urlString;
		JSONArray jsonArray;
		ArrayList<JourCatalogInfo> jourMagidYearList = new ArrayList<JourCatalogInfo>();
		try {
			urlString = NetUtil.getString(url);
			if(urlString==null){
				jourMagidYearList=null;
			}else{
			jsonArray = new JSONArray(urlString);
			Log.d("JSON", "JSON大小为：" + jsonArray.length());

			for (int i = 0; i < jsonArray.length(); i++) {
				JourCatalogInfo jourCatalogInfo = new JourCatalogInfo();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				try {
				jourCatalogInfo.setName(jsonObject.getString("name")+zhong);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
				jourCatalogInfo.setUrl(jsonObject.getString("url"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jourMagidYearList.add(jourCatalogInfo);
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jourMagidYearList;

	}
	
	/**
	 * 期刊目录信息
	 * @param url
	 * @return
	 */
	public static JourInfo getJourInfo(String url){
		// Returns null only when the response is null. The five fields are set in order with no
		// per-field catch, so a missing key stops filling at that point. For example, a response
		// without "issn" keeps title and language but leaves classfiy and imgurl unset, and the
		// object is still returned.
		JourInfo jourinfo = new JourInfo();
		String urlString;
		JSONObject jsonObject;
		try {
			urlString = NetUtil.getString(url);
			if(urlString==null){
				jourinfo=null;
			}else{
				jsonObject = new JSONObject(urlString);
				jourinfo.setTitle(jsonObject.getString("title"));
				jourinfo.setLanguage(jsonObject.getString("language"));
				jourinfo.setIssn(jsonObject.getString("issn"));
				jourinfo.setClassfiy(jsonObject.getString("classfiy"));
				jourinfo.setImgurl(jsonObject.getString("imgurl"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jourinfo;
	}

	/**
	 * Returns the number of elements in the top-level array, taken before the loop. Every element
	 * is wrapped as a map under "jourCatalogInfo". Three entries named "2010", "2011" and "2012"
	 * return 3, with the names stored with the year suffix appended. A null response returns 0 and
	 * adds nothing.
	 */
	public static int getJourCatalogMagidYear(String url,
			List<Map<String, Object>> jourMagidYearList) {
		String urlString;
		JSONArray jsonArray;
		int years;
		years = 0;
		try {
			urlString = NetUtil.getString(url); 
			if(urlString!=null){
			jsonArray = new JSONArray(urlString);
			Log.d("JSON", "JSON大小为：" + jsonArray.length());
			Map<String, Object> item;

			// The count is the array length, not the number of entries actually added. If a later
			// element is not an object, the loop stops early but this value has already been set.
			years = jsonArray.length();

			for (int i = 0; i < jsonArray.length(); i++) {
				JourCatalogInfo jourCatalogInfo = new JourCatalogInfo();
				 item = new HashMap<String, Object>();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				try {
				jourCatalogInfo.setName(jsonObject.getString("name")+"年");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
				jourCatalogInfo.setUrl(jsonObject.getString("url"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				item.put("jourCatalogInfo", jourCatalogInfo);
				jourMagidYearList.add(item);
			}
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return years;

	}

	/**
	 * Identical to getJourCatalogMagidYear except the names are stored unchanged. The returned
	 * count, still held in a variable called years, is the array length.
	 */
	public static int getJourCatalogMagidNum(String url,
			List<Map<String, Object>> jourMagidNumList) {
		String urlString;
		JSONArray jsonArray;
		int years;
		years = 0;
		try {
			urlString = NetUtil.getString(url);
			if(urlString!=null){
			jsonArray = new JSONArray(urlString);
			Log.d("JSON", "JSON大小为：" + jsonArray.length());
			Map<String, Object> item;

			years=jsonArray.length();

			for (int i = 0; i < jsonArray.length(); i++) {
				JourCatalogInfo jourCatalogInfo = new JourCatalogInfo();
				 item = new HashMap<String, Object>();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				try {
				jourCatalogInfo.setName(jsonObject.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
				jourCatalogInfo.setUrl(jsonObject.getString("url"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				item.put("jourCatalogInfo", jourCatalogInfo);
				jourMagidNumList.add(item);
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return years;

	}

	// npid分类
	public static int getNPCategoryList(String url,
			List<NPCategoryInfo> list) {

		// Appends one NPCategoryInfo per element of "result" and returns the server's
		// "resultcount". That count is independent of how many entries were appended.
		int resultCount;
		JSONObject jsonobj;
		resultCount = 0;
		String jsonstr = "";
		try {
			NPCategoryInfo categoryInfo;
			JSONArray resultArray;
			jsonstr = NetUtil.getString(url);
			if(jsonstr!=null){
			jsonobj = new JSONObject(jsonstr);
			resultCount=jsonobj.getInt("resultcount");
			resultArray = jsonobj.getJSONArray("result");

				for (int i = 0; i < resultArray.length(); i++) {
					JSONObject rslt = resultArray.getJSONObject(i);
					categoryInfo = new NPCategoryInfo();
					try {

					categoryInfo.setNpid(rslt.getString("npid"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {

					categoryInfo.setNpname(rslt.getString("npname"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {

					categoryInfo.setPeriod(rslt.getString("period"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {

					categoryInfo.setIssn(rslt.getString("issn"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {

					categoryInfo.setImgLink(rslt.getString("imgLink"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					list.add(categoryInfo);
				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	
		return resultCount;
	}

	// npid对应的catalog
	public static int getNPCatalogList(String url,
			List<NPCatalogInfo> catalogList) {
		// Appends one NPCatalogInfo per element of "result", carrying its date and url, and
		// returns "resultcount". A null response returns 0 with the list untouched.
		int resultCount;
		JSONObject jsonobj;
		resultCount = 0;
		String jsonstr = "";
		try {
			NPCatalogInfo catalogInfo;
			JSONArray resultArray;
			jsonstr = NetUtil.getString(url);
			if(jsonstr!=null){
			jsonobj = new JSONObject(jsonstr);
			
			resultCount=jsonobj.getInt("resultcount");
			resultArray = jsonobj.getJSONArray("result");


				for (int i = 0; i < resultArray.length(); i++) {
					JSONObject rslt = resultArray.getJSONObject(i);
					catalogInfo = new NPCatalogInfo();
					try {

					catalogInfo.setDate(rslt.getString("date"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {

					catalogInfo.setUrl(rslt.getString("url"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					catalogList.add(catalogInfo);
				}
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();

		}

		return resultCount;

	}

	// npid对应的年有哪几年
	public static void getNPYearList(String url, List<Integer> yearList) {

		// Adds each entry's integer "year" to the caller's list. An entry without a year is
		// skipped by the inner catch, while a non-object entry ends the loop through the outer
		// catch.
		JSONObject jsonobj;
		JSONArray resultArray;
		String jsonstr = "";
		try {
				jsonstr = NetUtil.getString(url);
				if(jsonstr!=null){
				resultArray = new JSONArray(jsonstr);

				int year;
				for (int i = 0; i < resultArray.length(); i++) {
					jsonobj = resultArray.getJSONObject(i);
					try {
						year = jsonobj.getInt("year");
						yearList.add(year);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 年对应的月有哪几月
	public static void getNPMonthList(String url, List<Integer> monthList) {

		// Same walk as getNPYearList over "month" values, but stored shifted down by one.
		JSONObject jsonobj;
		JSONArray resultArray;
		String jsonstr = "";
		try {
			jsonstr = NetUtil.getString(url);
			if(jsonstr!=null){
			resultArray = new JSONArray(jsonstr);
			int month;
			for (int i = 0; i < resultArray.length(); i++) {
				jsonobj = resultArray.getJSONObject(i);
				try {
					// Server months run from 1 to 12, so 1 is stored as 0 and 12 as 11, matching
					// zero-based month fields such as Calendar.MONTH.
					month = jsonobj.getInt("month");
					// 月份转为从0开始
					monthList.add(month - 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 月对应的日有哪几日
	public static void getNPDayList(String url, List<Integer> dayList) {

		// Adds each entry's "day" as received, with no shift, unlike months. Entries lacking "day"
		// are skipped.
		JSONObject jsonobj;
		JSONArray resultArray;
		String jsonstr = "";
		try {
			jsonstr = NetUtil.getString(url);
			if(jsonstr!=null){
			resultArray = new JSONArray(jsonstr);
			int day;
			for (int i = 0; i < resultArray.length(); i++) {
				jsonobj = resultArray.getJSONObject(i);
				try {
					day = jsonobj.getInt("day");
					dayList.add(day);
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取图书封面图片
	 * 
	 * @param imgLink
	 *            图片链接
	 * @return 图片Bitmap
	 * @throws Throwable
	 */
	public static Bitmap getCoverImage(String imgLink) throws Throwable{

		// The raw bytes for the image link are decoded with BitmapFactory, which returns null when
		// they are not a decodable image. A null byte array fails at bytes.length, and that error
		// reaches the caller through throws Throwable.
		byte[] bytes = NetUtil.getByte(imgLink);
		Bitmap coverImageBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,null);
		
		return coverImageBitmap;
	}
	
	
	
	/**
	 * 新闻数据的解析
	 */
	public static ArrayList<NewsInfo> getNewsInfos(String jsonObjstr){
		// Parses already-fetched text rather than a URL. Each "newslist" group holds a "newsitems"
		// array, and all items are flattened into one list: groups of 3 and 2 items give 5
		// NewsInfo entries in order.
		ArrayList<NewsInfo> list = new ArrayList<NewsInfo>();
		try {
			if (jsonObjstr != null) {

				JSONObject object = new JSONObject(jsonObjstr);

				JSONArray newslist = object.getJSONArray("newslist");
				for (int b = 0; b < newslist.length(); b++) {
					// optJSONObject yields null for a non-object group. The next call then throws,
					// the outer Exception catch ends parsing, and the items collected so far are
					// returned.
					JSONObject obj1 = newslist.optJSONObject(b);
					JSONArray newsitems = obj1.getJSONArray("newsitems");
					for (int i = 0; i < newsitems.length(); i++) {

						JSONObject object3 = (JSONObject) newsitems.opt(i);
						NewsInfo newsInfo = new NewsInfo();
						try {
							newsInfo.setTitle(object3.getString("title"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							newsInfo.setHref(object3.getString("href"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						list.add(newsInfo);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	
	}
	
	/**
	 * 获取图书馆Logo地址
	 */
	public static String getSchoolLogoUrl(String jsonObjstr){
		// Returns the "logoimg" value from the given text. A null input, unparsable text or a
		// missing key all yield the empty string.
		String logoPath = "";
		
		if (jsonObjstr != null) {
			JSONObject object = null;
			try {
				object = new JSONObject(jsonObjstr);

				try {
					logoPath = object.getString("logoimg");
				} catch (JSONException e) {

					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return logoPath;
	}
	/**
	 * 获取登录结果
	 */
	public static LoginResultInfo getLoginResultInfo(String url){
		// Uses NetUtil.getStringAndCookie instead of getString. A null response is reported as
		// result 0 with a fixed error message. Otherwise result 0 also reads "errorCode", result 2
		// reads "regCode", and any other value sets only the result.
		LoginResultInfo loginResult = new LoginResultInfo();
		String jsonStr = NetUtil.getStringAndCookie(url);
		try {
		if(jsonStr==null){
			
				loginResult.setResult(0);
				loginResult.setErrorCode("不能连接到服务器");
			
		}else {
			JSONObject jsonObj = new JSONObject(jsonStr);
			loginResult.setResult(jsonObj.getInt("result"));
			if(jsonObj.getInt("result")==0){
				
				loginResult.setErrorCode(jsonObj.getString("errorCode"));
			}
			if(jsonObj.getInt("result")==2){
				loginResult.setRegCode(jsonObj.getString("regCode"));
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginResult;
	}

	/**
	 * 客户端版本更新检查
	 */
	public static String getVersionCode(String url){
		// Reads "version" inside the "schoolWapArea" object. Any failure, including a missing
		// response, leaves the default "0" in place.
		String versionCode = "0";
		try {
			String jsonStr = NetUtil.getString(url);
			JSONObject jObj = new JSONObject(jsonStr).getJSONObject("schoolWapArea");
			versionCode = jObj.getString("version");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;	
		}
	/**
	 * 获取图书馆列表
	 */
	public static List<SchoolInfo> getSchools(String url){
		// Walks schoolWapArea.schools, the same wrapper object that getVersionCode reads.
		List<SchoolInfo> schools = new ArrayList<SchoolInfo>();
		try {
			String jsonStr = NetUtil.getString(url);
			JSONArray jSchools = new JSONObject(jsonStr).getJSONObject("schoolWapArea")
					.getJSONArray("schools");
			for (int i = 0; i < jSchools.length(); i++) {
			JSONObject jSchool = jSchools.getJSONObject(i);
			SchoolInfo schoolInfo = new SchoolInfo();
			try {
				schoolInfo.setId(jSchool.getInt("schoolid"));
				} catch (JSONException e) {
				e.printStackTrace();
				}
				try {
					schoolInfo.setName(jSchool.getString("schoolName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					schoolInfo.setLogo(jSchool.getString("logoimg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					// The domain is derived from the OPAC URL just stored, through
					// NetUtil.getDomain, and then URL-encoded as UTF-8. When "phoneOpacUrl" is
					// missing, both the OPAC URL and the domain stay unset.
					schoolInfo.setOpacUrl(jSchool.getString("phoneOpacUrl"));
					schoolInfo.setDomain(URLEncoder.encode(
							NetUtil.getDomain(schoolInfo.getOpacUrl()),"utf-8"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				schools.add(schoolInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return schools;
	}
	/**
	 * Fills only the content and the page URL. get(...).toString() accepts any JSON type, so a
	 * numeric "content" is stored as its text form.
	 */
	public static SearchResultInfo getsearchresult(String url){
		SearchResultInfo resultinfo = new SearchResultInfo();
		try {
			
			String urlString = NetUtil.getString(url);
			JSONObject jsonObj = new JSONObject(urlString);
			try {
				resultinfo.setContent(jsonObj.get("content").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				resultinfo.setUrl(jsonObj.get("pageurl").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultinfo;
	}
	
	/**
	 * content and url are required; if either is missing, nothing after them is set. The chapter
	 * list holds one single-entry map per chapter, keyed by its number as a string: totalchapter 3
	 * reads keys "1", "2" and "3" from "chapterpage". If any key is absent, the exception stops
	 * the loop and the chapter list is never set.
	 */
	public static EpubResult getEpubresult(String url){
		EpubResult epubResult = new EpubResult();
		ArrayList<Map<String, Object>> chapterpageObject = new ArrayList<Map<String,Object>>();
		try {
			String urlString = NetUtil.getString(url);
			JSONObject jsonObj = new JSONObject(urlString);
			epubResult.setContent(jsonObj.get("content").toString());
			epubResult.setUrl(jsonObj.get("url").toString());
			
			int n = jsonObj.getInt("totalchapter");
			JSONObject chapterpageJson = jsonObj.getJSONObject("chapterpage");
			for (int i = 0; i < n; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				String chapterNum = String.valueOf(i + 1);
				String chapterPage = chapterpageJson.getString(chapterNum);
				item.put(chapterNum, chapterPage);
				chapterpageObject.add(item);
			}
			epubResult.setChapterpage(chapterpageObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return epubResult;
	}
	
	/**
	 * Each detail field is read independently, so missing keys leave only those properties unset.
	 * If the response itself cannot be parsed, the empty bean is still returned.
	 */
	public static JournalDetailInfo getJourDetailInfo(String url){
		JournalDetailInfo jourInfo = new JournalDetailInfo();
		try {
			String urlString = NetUtil.getString(url);
			JSONObject jsonObj = new JSONObject(urlString);
			try {
				jourInfo.setKname(jsonObj.getString("kname"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jourInfo.setAuthor(jsonObj.getString("author"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jourInfo.setPublishDate(jsonObj.getString("publishDate"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jourInfo.setQihao(jsonObj.getString("qihao"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jourInfo.setAuthorUnit(jsonObj.getString("authorUnit"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jourInfo.setFrom(jsonObj.getString("from"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jourInfo.setKeyWord(jsonObj.getString("keyWord"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jourInfo.setPage(jsonObj.getString("page"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jourInfo.setSsnum(jsonObj.getString("ssnum"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jourInfo;
	}
	
	
	/**
	 * Unlike getLoginResultInfo, this reads "result" and "errorCode" unconditionally, whatever the
	 * result value.
	 */
	public static LoginResultInfo getCompleteResultInfo(String url){
		LoginResultInfo loginResult = new LoginResultInfo();
		try {
			String urlString = NetUtil.getString(url);
			JSONObject jsonObj = new JSONObject(urlString);
			try {
				loginResult.setResult(jsonObj.getInt("result"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				loginResult.setErrorCode(jsonObj.getString("errorCode"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginResult;
	}
	
	/**
	 * Appends a VideoSearchInfo per element of "results" and returns "hitcount". Any failure
	 * before the loop returns 0 or the count already read, and adds nothing.
	 */
	public static int getVideoSearchResults(String url,
			List<VideoSearchInfo> videos) {
		int hitcount = 0;
		try {
			String jsonStr = NetUtil.getString(url);
			JSONObject jobj = new JSONObject(jsonStr);
			hitcount = jobj.getInt("hitcount");
			JSONArray jvideos = jobj.getJSONArray("results");
			for (int i = 0; i < jvideos.length(); i++) {
				JSONObject jvideo = jvideos.getJSONObject(i);
				VideoSearchInfo videoInfo = new VideoSearchInfo();
				try {
					videoInfo.setCatedoc(jvideo.getString("catedoc"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					videoInfo.setDxid(jvideo.getString("dxid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					videoInfo.setIntroduction(jvideo.getString("introduction"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					videoInfo.setKeyword(jvideo.getString("keyword"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					videoInfo.setOther(jvideo.getString("other"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					videoInfo.setPicurl(jvideo.getString("picurl"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					videoInfo.setSubtitles(jvideo.getString("subtitles"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					videoInfo.setVideolink(jvideo.getString("videolink"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					videoInfo.setVideotitle(jvideo.getString("videotitle"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				videos.add(videoInfo);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return hitcount;
	}
	
	/**
	 * For a non-null response, exactly one BookDetailUrlInfo is appended to the list, even when
	 * parsing fails and its fields stay empty. The book's own metadata is written into the
	 * caller's searchResultInfo through getBookDetailUrl.
	 */
	public static void getISBNDetailUrl(String url, List<BookDetailUrlInfo> list, SearchResultInfo searchResultInfo) {
		BookDetailUrlInfo bookDetailUrlInfo = new BookDetailUrlInfo();
		String urlString = NetUtil.getString(url);
		if(urlString!=null){
		try {
			JSONObject json = null;
			// 去掉返回内容中夹带的HTML注释后再解析
			if (urlString.contains("<!-- 为IPhone提供的辨别图书详细信息页的一些功能，存在则显示相应的链接 -->")) {
				String string = urlString.replace(
						"<!-- 为IPhone提供的辨别图书详细信息页的一些功能，存在则显示相应的链接 -->", "");
				json = new JSONObject(string);
			} else {
				json = new JSONObject(urlString);
			}
			try {
				bookDetailUrlInfo.setGcurl(json.getString("gcurl"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				bookDetailUrlInfo.setReadurl(json.getString("readurl"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				bookDetailUrlInfo.setDownurl(json.getString("downurl"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				bookDetailUrlInfo.setEpuburl(json.getString("epuburl"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				bookDetailUrlInfo.setFirsturl(json.getString("firsturl"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				bookDetailUrlInfo.setOthergcurl(json.getString("othergcurl"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				bookDetailUrlInfo.setWenzhaiurl(json.getString("wenzhaiurl"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// errorurl is optional and its absence is ignored silently, unlike the other URL
				// keys, whose absence is printed.
				bookDetailUrlInfo.setErrorurl(json.getString("errorurl"));
			} catch (Exception e) {
			}
			// "bookinfo" holds a JSON array encoded as a string. If the key is missing, the catch
			// skips getBookDetailUrl, so searchResultInfo is not updated.
			String bookInfo = json.getString("bookinfo");
			getBookDetailUrl(bookInfo, searchResultInfo);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		list.add(bookDetailUrlInfo);
		}
	
	}

	/**
	 * Copies fields only from the first element of the array into searchResultInfo, in the order
	 * written. The first missing key stops further copying, and the exception is discarded. An
	 * empty array throws at index 0, so no field is set.
	 */
	private static void getBookDetailUrl(String bookinfo,  SearchResultInfo searchResultInfo) {
		try {
			
				JSONArray bookArray = new JSONArray(bookinfo);
				JSONObject bookJson = bookArray.getJSONObject(0);
				searchResultInfo.setAuthor(bookJson.getString("author"));
				searchResultInfo.setCoverUrl(bookJson.getString("coverurl"));
				searchResultInfo.setIntroduce(bookJson.getString("introduce"));
				searchResultInfo.setPdfUrl(bookJson.getString("pdfurl"));
				searchResultInfo.setReadUrl(bookJson.getString("readurl"));
				searchResultInfo.setTitle(bookJson.getString("title"));
				searchResultInfo.setUrl(bookJson.getString("url"));
				searchResultInfo.setYear(bookJson.getString("year"));
				searchResultInfo.setPublisher(bookJson.getString("publisher"));
			
		} catch (JSONException e) {
		}
		
	}

	
}
