/*
 * Shows a paged list of video search results inside a parent activity that implements
 * IHostActivity. The search URL and an optional time-sorted URL arrive as intent extras.
 * startSearch queues an INITIAL reset on the UI handler, then background threads fetch JSON
 * results, request covers and post LIST or MORE_LIST messages back, so only the handler changes
 * dataList and the views. The shared fields total and page are written by worker threads and read
 * on the UI thread to decide whether the footer's more button stays. Tapping an item asks the host
 * to open a web player for its link.
 */
package com.belvoro.capitallib.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.other.dao.IShelfDao;
import com.elnoren.video.database.SearchData;
import com.elnoren.video.parser.XmlParserFactory;
import com.google.inject.Inject;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.document.VideoSearchInfo;
import com.belvoro.capitallib.logic.CoverService;
import com.belvoro.capitallib.util.JsonParser;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivity;

public class VideoSearchResultActivityNB extends RoboActivity implements
        View.OnTouchListener {
    private String TAG = SearchResultActivity.class.getSimpleName();

    /**
     * Values of sortType; the check icons in the sort dialog mirror which one is active.
     */
    protected static final int SORT_TYPE_RELATION = 0;
    protected static final int SORT_TYPE_TIME = 1;

    protected static final int ACTIVITY_PATH_REQUEST = 1026561;

    /**
     * Result-kind marks for the adapter; this screen passes only VIDEO_SEARCH_RESULT.
     */
    protected static final int JOUR_SEARCH_RESULT = 2;
    protected static final int NP_SEARCH_RESULT = 3;
    protected static final int CHAPTER_SEARCH_RESULT = 4;
    protected static final int VIDEO_SEARCH_RESULT = 5;

    /**
     * Total hit count reported by the server. Each fetch thread and the count thread overwrite it,
     * and it is compared with dataList.size() to decide whether more pages exist.
     */
    protected int total = 0;
    protected int pages = 1;

    /**
     * Incremented when more results are requested, and reset to 1 on a new search or a sort
     * change.
     */
    protected int nowPage = 1;

    protected int sortType = SORT_TYPE_RELATION;

    protected Button btnBack;
    protected Button btnFiltrate;
    protected Button btnSort;
    protected ListView lvSearchRst;
    protected ProgressBar pbWait;
    protected TextView tvResultTotal;
    protected TextView tvTitle;

    protected VideoSearchResultHandler handler;

    protected GetDataThread getDataThread;
    protected List<VideoSearchInfo> dataList;
    protected VideoSearchResultAdapterNB adapter;

    /**
     * Base query URL for the current sort. Page requests append a Pages parameter to it, and
     * choosing time sort replaces it with sortTimeUrl.
     */
    protected String searchPath;
    protected String sortTimeUrl;
    protected String searchHistoryUrl;

    protected Dialog sortDlg;
    protected Button btnSortRelation;
    protected Button btnSortTime;
    protected ImageView ivRelationSortIcon;
    protected ImageView ivTimeSortIcon;
    @Inject
    protected IShelfDao shelfDao;

    private View footerView;
    private RelativeLayout rlFooterWaitMore;
    private Button btnFooterMore;
    /**
     * Next page number to request. The first fetch uses searchPath without a Pages parameter, so
     * loading more starts at 2, and INITIAL resets it to 2.
     */
    public int page = 2;

    /**
     * Wires views and listeners before startSearch runs, because startSearch uses the sort dialog
     * icons, the handler and dataList created here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result);
        injectViews();
        BtnOnClickListener listener = new BtnOnClickListener();
        btnBack.setOnClickListener(listener);
        btnSort.setOnClickListener(listener);
        handler = new VideoSearchResultHandler();
        dataList = new ArrayList<VideoSearchInfo>();

        btnFooterMore.setOnClickListener(listener);
        lvSearchRst.setOnItemClickListener(new ResultOnItemClickListener());

        initSortDlg();
        btnSort.setOnTouchListener(this);

        startSearch();

    }

    /**
     * Looks up the toolbar views and attaches the load-more footer. The footer starts with both
     * its button and its spinner hidden until the first page arrives.
     */
    protected void injectViews() {

        btnBack = (Button) findViewById(R.id.btnSearchRstBack);
        btnFiltrate = (Button) findViewById(R.id.btnSearchRstFiltrate);
        btnSort = (Button) findViewById(R.id.btnSearchRstSort);
        lvSearchRst = (ListView) findViewById(R.id.lvSearchRst);
        pbWait = (ProgressBar) findViewById(R.id.pbSearchWait);
        tvResultTotal = (TextView) findViewById(R.id.tvSearchRstCount);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        footerView = LayoutInflater.from(this).inflate(
                R.layout.listview_footer_more, null);
        rlFooterWaitMore = (RelativeLayout) footerView
                .findViewById(R.id.rlWaitMore);
        btnFooterMore = (Button) footerView.findViewById(R.id.btnMore);
        lvSearchRst.addFooterView(footerView);
        btnFooterMore.setVisibility(View.GONE);
        rlFooterWaitMore.setVisibility(View.GONE);

        // The toolbar background comes from the application's web viewer settings, so the cast
        // needs the application to be a BelvoroRoboApplication.
        findViewById(R.id.rlSearchRstTopToolBar).setBackgroundResource(
                ((BelvoroRoboApplication) getApplication()).getIWebViewer()
                        .getTopToolBarBackgroudRes());
    }

    /**
     * Loads the first page of results off the UI thread. The parsed list travels to the handler
     * inside the message, so this worker never touches dataList.
     */
    class GetDataThread extends Thread {
        public GetDataThread() {

        }

        @Override
        public void run() {
            String url = searchPath;
            List<VideoSearchInfo> tempList = new ArrayList<VideoSearchInfo>();
            // The parser fills tempList and returns the hit count, which becomes the shared total.
            total = JsonParser.getVideoSearchResults(url, tempList);
            // Cover requests are queued before the list message is sent, and the handler redraws
            // the list for each COVER_READY that arrives.
            downloadCover(tempList);

            handler.obtainMessage(VideoSearchResultHandler.LIST, tempList)
                    .sendToTarget();
        }
    }

    protected void asynGetDataList() {
        getDataThread = new GetDataThread();
        getDataThread.start();
    }

    /**
     * Loads the next page and posts MORE_LIST, so the handler appends the rows instead of
     * resetting.
     */
    class GetMoreThread extends Thread {
        public GetMoreThread() {

        }

        @Override
        public void run() {
            // Example: with page 2 the request is searchPath plus &Pages=2, and page becomes 3 for
            // the next tap.
            String url = searchPath + "&Pages=" + page;
            page++;
            List<VideoSearchInfo> tempList = new ArrayList<VideoSearchInfo>();
            total = JsonParser.getVideoSearchResults(url, tempList);
            downloadCover(tempList);

            handler.obtainMessage(VideoSearchResultHandler.MORE_LIST, tempList)
                    .sendToTarget();

        }
    }

    /**
     * Gives each item its own COVER_READY message and passes it to CoverService together with the
     * item's picture URL.
     */
    private void downloadCover(List<VideoSearchInfo> tempList) {
        for (VideoSearchInfo item : tempList) {
            Message msg = handler
                    .obtainMessage(VideoSearchResultHandler.COVER_READY);
            ((CoverService) CoverService.context).downloadCover(
                    item.getPicurl(), msg);
        }
    }

    /**
     * Opens a URL in an external viewer; a null or empty URL is ignored.
     */
    protected void startBrowser(String url) {
        if (url != null && url.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Opens the tapped result in WebViewer by passing the intent to the host's switchActivity
     * under the name videoWebPlayer, instead of starting it directly.
     */
    class ResultOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            VideoSearchInfo item = (VideoSearchInfo) parent
                    .getItemAtPosition(position);
            // The footer row carries no data item, so tapping it yields null and nothing happens.
            if (item == null) {
                return;
            }
            Intent intent = new Intent(VideoSearchResultActivityNB.this,
                    WebViewer.class);
            intent.putExtra("title", item.getVideotitle());
            intent.putExtra("url", item.getVideolink());
            ((IHostActivity) getParent()).switchActivity("videoWebPlayer",
                    intent);

        }

    }

    /**
     * Created in onCreate on the UI thread, so its messages run there. It is the only place where
     * results are added to dataList and the list views change.
     */
    class VideoSearchResultHandler extends Handler {
        public static final int LIST = 0;
        public static final int COVER_READY = 1;
        public static final int INITIAL = 2;
        public static final int MORE_LIST = 3;
        public static final int SEARCH_RESULT_COUNT = 4;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // First page: hide the spinner, append the rows, update the footer, then show the
            // total.
            case LIST:
                pbWait.setVisibility(View.GONE);
                List<VideoSearchInfo> tempList = (List<VideoSearchInfo>) msg.obj;
                add2DataList(tempList);
                setFooter();
                adapter.notifyDataSetChanged();
                tvResultTotal.setText(getString(R.string.search_result_count,
                        total));
                break;
            case COVER_READY:
                adapter.notifyDataSetChanged();
                break;
            // Reset for a new search or sort. It clears the rows, restores page to 2, and re-adds
            // the footer if setFooter removed it after the last page.
            case INITIAL:
                pbWait.setVisibility(View.VISIBLE);
                tvResultTotal.setText("");
                dataList.clear();
                page = 2;
                if (lvSearchRst.getFooterViewsCount() == 0) {
                    lvSearchRst.addFooterView(footerView);
                }
                btnFooterMore.setVisibility(View.GONE);
                rlFooterWaitMore.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                break;
            // Further page: the spinner stays hidden and the count text is left as it was.
            case MORE_LIST:
                List<VideoSearchInfo> tempList1 = (List<VideoSearchInfo>) msg.obj;
                add2DataList(tempList1);
                setFooter();
                adapter.notifyDataSetChanged();
                break;
            // Posted by getVideoSearchCount after a count other than -1. It falls through to
            // default, which only breaks.
            case SEARCH_RESULT_COUNT:
                tvResultTotal.setText(getString(R.string.search_result_count,
                        total));
            default:
                break;
            }
        }

        /**
         * Shows the more button, hides the footer spinner, and drops the footer once all hits are
         * loaded. Example: with total 25 and pages of 10, the footer stays at 10 and 20 rows and
         * is removed at 30.
         */
        private void setFooter() {
            btnFooterMore.setVisibility(View.VISIBLE);
            rlFooterWaitMore.setVisibility(View.GONE);
            if (total <= dataList.size()) {
                lvSearchRst.removeFooterView(footerView);
            }

        }

        /**
         * Copies the worker's rows into the adapter's list, then empties the worker's list; a null
         * list leaves dataList unchanged.
         */
        private void add2DataList(List<VideoSearchInfo> tempList) {
            if (tempList != null) {
                dataList.addAll(tempList);
                tempList.clear();
            }
        }

    }

    /**
     * Asks the server for the hit count on a separate thread by adding getcount=1 to the query.
     */
    public void getVideoSearchCount(final String url) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    SearchData searchData = new SearchData();
                    String url1 = url + "&getcount=1";

                    XmlParserFactory xmlParserFactory = searchData
                            .instanceXmlParserFactory(url1);
                    total = xmlParserFactory.getResultCountPull();
                    // A count of -1 is stored in total but not shown. Any exception is swallowed
                    // and no message is sent.
                    if (total != -1) {
                        Message msg = handler.obtainMessage();
                        msg.what = VideoSearchResultHandler.SEARCH_RESULT_COUNT;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                }
            }
        };
        thread.start();
    }

    /**
     * Blocking form of the count query that runs on the calling thread. It fetches the count URL,
     * logs a message chosen by the response code, and returns the parsed count whatever that code
     * was.
     */
    public int getVideoTotalNum(String url) {
        String url1 = url + "&getcount=1";
        XmlParserFactory xmlParserFactory = new XmlParserFactory();

        xmlParserFactory.getRequestFile(url1);
        int respCode = xmlParserFactory.getResponse();

        // Code 0 logs nothing; -1, 1, 2 and any other value each log their own diagnostic.
        switch (respCode) {
        case 0:
            break;
        case -1:
            Log.d(TAG, "初始化失败！- get-DataCountOfServer");
            break;
        case 1:
            Log.d(TAG, "下载失败！- get-DataCountOfServer");
            break;
        case 2:
            Log.d(TAG, "数据长度为0 - get-DataCountOfServer");
            break;
        default:
            Log.d(TAG, "解析失败！- get-DataCountOfServer");
        }

        int total = xmlParserFactory.getResultCountPull();
        return total;
    }

    /**
     * The system back key takes the same path as the toolbar back button and hands back navigation
     * to the host.
     */
    @Override
    public void onBackPressed() {
        onBackBtnPressed();
    }

    /**
     * Shared by the toolbar, the footer and the sort dialog buttons; it dispatches on the view id.
     */
    class BtnOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnSearchRstBack) {
                onBackBtnPressed();
            } else if (v.getId() == R.id.btnSearchRstSort) {
                sortDlg.show();
            } else if (v.getId() == R.id.btnSortTime) {
                onTimeSort();
            } else if (v.getId() == R.id.btnSortRelation) {
                onRelationSort();
            } else if (v.getId() == R.id.btnMore) {
                // Starts a fetch only while fewer rows are loaded than the total, and swaps the
                // button for the spinner until MORE_LIST calls setFooter. Otherwise a short toast
                // reports that there is no more data.
                if (total > dataList.size()) {
                    nowPage++;
                    new GetMoreThread().start();
                    btnFooterMore.setVisibility(View.GONE);
                    rlFooterWaitMore.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(VideoSearchResultActivityNB.this, "没有更多数据",
                            Toast.LENGTH_SHORT).show();

                }
            }

        }
    }

    /**
     * Choosing the active sort only closes the dialog. Otherwise the icons switch, an INITIAL
     * reset is queued ahead of the reload, and the current searchPath is fetched again.
     */
    public void onRelationSort() {
        if (sortType == SORT_TYPE_RELATION) {
            sortDlg.dismiss();
        } else {
            sortType = SORT_TYPE_RELATION;
            ivRelationSortIcon.setVisibility(View.VISIBLE);
            ivTimeSortIcon.setVisibility(View.GONE);
            nowPage = 1;
            handler.obtainMessage(VideoSearchResultHandler.INITIAL)
                    .sendToTarget();
            if (searchPath != null) {
                asynGetDataList();
            }
            sortDlg.dismiss();
        }
    }

    /**
     * Works like relation sort, but the reload uses sortTimeUrl, which from then on is also the
     * searchPath for page requests.
     */
    public void onTimeSort() {
        if (sortType == SORT_TYPE_TIME) {
            sortDlg.dismiss();
        } else {
            sortType = SORT_TYPE_TIME;
            ivRelationSortIcon.setVisibility(View.GONE);
            ivTimeSortIcon.setVisibility(View.VISIBLE);
            nowPage = 1;
            handler.obtainMessage(VideoSearchResultHandler.INITIAL)
                    .sendToTarget();
            searchPath = sortTimeUrl;
            if (searchPath != null) {
                asynGetDataList();
            }
            sortDlg.dismiss();
        }
    }

    protected void initSortDlg() {
        // Built on the parent activity, since this activity runs inside a host; tapping outside
        // the dialog dismisses it.
        sortDlg = new Dialog(getParent(), R.style.MyDialog);
        sortDlg.setContentView(R.layout.sort_dlg);
        sortDlg.setCanceledOnTouchOutside(true);

        btnSortTime = (Button) sortDlg.findViewById(R.id.btnSortTime);
        btnSortRelation = (Button) sortDlg.findViewById(R.id.btnSortRelation);
        ivRelationSortIcon = (ImageView) sortDlg
                .findViewById(R.id.ivSortRelationSelectedIcon);
        ivTimeSortIcon = (ImageView) sortDlg
                .findViewById(R.id.ivSortTimeSelectedIcon);

        BtnOnClickListener listener = new BtnOnClickListener();
        btnSortTime.setOnClickListener(listener);
        btnSortRelation.setOnClickListener(listener);
    }

    /**
     * Needs the parent to implement IHostActivity and leaves back navigation to it.
     */
    protected void onBackBtnPressed() {
        ((IHostActivity) getParent()).back();
    }

    /**
     * Starts or restarts a search from the current intent extras. INITIAL is queued before any
     * fetch thread starts, so on the same handler the reset runs before results are appended.
     */
    protected void startSearch() {
        handler.obtainMessage(VideoSearchResultHandler.INITIAL).sendToTarget();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Reads the extras searchPath, sortUrl, searchHistory and title; a null searchPath
            // skips both fetches.
            searchPath = bundle.getString("searchPath");
            sortTimeUrl = bundle.getString("sortUrl");
            sortType = SORT_TYPE_RELATION;
            ivRelationSortIcon.setVisibility(View.VISIBLE);
            ivTimeSortIcon.setVisibility(View.GONE);
            searchHistoryUrl = bundle.getString("searchHistory");
            // The sort button is hidden on this screen.
            btnSort.setVisibility(View.GONE);

            String title = bundle.getString("title");
            tvTitle.setText(title);

            // A new adapter is built on each search over the same dataList. It exists before the
            // queued INITIAL runs, and that message calls it.
            adapter = new VideoSearchResultAdapterNB(
                    VideoSearchResultActivityNB.this, dataList,
                    R.layout.video_search_result_list_item, VIDEO_SEARCH_RESULT);
            lvSearchRst.setAdapter(adapter);
            if (searchPath != null) {
                asynGetDataList();
                // The count request runs alongside the list fetch, and both write total.
                getVideoSearchCount(searchPath);
            }
        }

    }

    /**
     * A reused instance gets the new search here. The intent is stored first so that startSearch
     * reads its extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);

        nowPage = 1;
        startSearch();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Darkens the sort button while it is pressed. On down, the color matrix subtracts 50 from
     * red, green and blue; on up, an identity matrix restores the colors. Returning false lets the
     * click listener still fire.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 改变为选中状态
            v.getBackground().setColorFilter(
                    new ColorMatrixColorFilter(new float[] { 1, 0, 0, 0, -50,
                            0, 1, 0, 0, -50, 0, 0, 1, 0, -50, 0, 0, 0, 1, 0 }));
            v.setBackgroundDrawable(v.getBackground());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // 改变为未选中状态
            v.getBackground().setColorFilter(
                    new ColorMatrixColorFilter(new float[] { 1, 0, 0, 0, 0, 0,
                            1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 }));
            v.setBackgroundDrawable(v.getBackground());
        }
        return false;
    }
}
