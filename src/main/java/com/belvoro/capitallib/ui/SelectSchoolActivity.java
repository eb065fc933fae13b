/*
 * Shows a list of schools grouped under pinyin initial letters, with a strip of letter buttons,
 * and returns a school to the caller in the result Intent extra "schoolInfo". A background thread
 * compares a stored version code with the server's and loads the list from the SQLite DAO or the
 * server. It posts each school to SchoolHandler as a DATA_CHANGE message, so schoolList and the
 * letter strip change only on the main thread. Each item is inserted in sorted place, with a
 * one-letter title row before the first school of each letter. On DATA_READY, from the worker or a
 * 500 ms timer check, the handler picks the school with id 1347, sets the result and finishes.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.other.util.ConstantModule;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.BelvoroRoboApplication;
import com.belvoro.capitallib.dao.SaveLoginInfo;
import com.belvoro.capitallib.dao.SqliteSchoolsDao;
import com.belvoro.capitallib.document.SchoolInfo;
import com.belvoro.capitallib.util.JsonParser;
import com.belvoro.capitallib.util.Md5Util;
import com.belvoro.capitallib.util.NetUtil;
import com.belvoro.capitallib.util.PinYinUtil;
import com.belvoro.capitallib.util.StatWrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SelectSchoolActivity extends Activity implements View.OnClickListener,
        AbsListView.OnScrollListener {
    private static final String URL_SCHOOLLIST = "http://m.library.example/api/group/phoneAreaInfo.jspx";

    private static final String URL_SCHOOLCOUNT = "http://m.library.example/api/group/phoneAreaInfo.jspx?vs=true";

    private static final String TAG = SelectSchoolActivity.class.getSimpleName();

    private static final int TYPE_TITLE = 0;

    private static final int TYPE_SCHOOL = 1;

    private ListView lvSchools;

    /**
     * Id of the school marked with a check icon; comes from the "selectedId" intent extra, and -1
     * when the extra is absent.
     */
    private int selectedId = -1;

    /**
     * Backing list shared with the adapter; each map has "type" (TYPE_TITLE or TYPE_SCHOOL) and
     * "pinyin", and school rows also hold "schoolInfo". It is changed only in SchoolHandler, on
     * the main thread.
     */
    private List<Map<String, Object>> schoolList;

    SchoolAdapter adapter;

    private SqliteSchoolsDao schoolsDao;

    private Button btnBack;

    private SchoolHandler handler;

    private Timer timer;

    /**
     * Message code for timeHandler only; it does not clash with SchoolHandler codes because the
     * two handlers are separate.
     */
    private final int TIMEOUT = 1;

    /**
     * Decoded logos keyed by the MD5 of the logo URL; guarded by synchronized blocks because logo
     * threads write while getView reads.
     */
    private Map<String, Bitmap> logoCache;

    private ProgressBar pbWait;

    /**
     * Letter buttons kept in ascending character order by addLetterBtn.
     */
    private LinearLayout llLetters;

    private Thread schoolInfoThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_school);
        injectViews();
        schoolsDao = new SqliteSchoolsDao(SelectSchoolActivity.this);
        handler = new SchoolHandler();
        // 将selectedId设置成不可能的id
        logoCache = new HashMap<String, Bitmap>();
        selectedId = getIntent().getIntExtra("selectedId", -1);
        schoolList = new LinkedList<Map<String, Object>>();
        // Posted before the worker thread starts, so the clear is queued ahead of every
        // DATA_CHANGE the worker sends to the same handler.
        handler.obtainMessage(SchoolHandler.DATA_START).sendToTarget();
        adapter = new SchoolAdapter(schoolList, SelectSchoolActivity.this);
        adapter.setSelectedId(selectedId);
        setSchoolList();
        // 设置超时时间，在超过设置的时间后仍未获得结果
        setTimer();
        lvSchools.setAdapter(adapter);
        lvSchools.setOnItemClickListener(new OnSchoolItemClickListener());
        lvSchools.setOnScrollListener(this);
        btnBack.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Closes the DAO used by the loader thread; that thread is not stopped here.
        schoolsDao.close();
        super.onDestroy();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            onBtnBackPressed();
        }
    }

    private void onBtnBackPressed() {

        finish();
    }

    /**
     * 联网获取流程： 按ver查看ver版本是否变化，变化则从服务器取，不变化则从数据库取 若从数据库取，数据库为空，则从服务器取
     */
    private void setSchoolList() {

        // The list is read or fetched off the main thread; each built item is handed to the
        // handler rather than added here, so the adapter's list is never touched from this thread.
        schoolInfoThread = new Thread() {
            public void run() {
                boolean changed = checkSchoolsChanged();
                List<SchoolInfo> schoolInfoLists = getSchools(changed);
                if (schoolInfoLists != null) {
                    for (SchoolInfo s : schoolInfoLists) {
                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("schoolInfo", s);
                        // Uppercased initials, e.g. a name whose initials are "bjdx" gives "BJDX";
                        // the first character becomes the group letter.
                        item.put("pinyin",
                                PinYinUtil.getPinYinHeadChar(s.getName())
                                        .toUpperCase());
                        // 1 equals TYPE_SCHOOL.
                        item.put("type", 1);

                        handler.obtainMessage(SchoolHandler.DATA_CHANGE, item)
                                .sendToTarget();

                    }
                    // Queued after all DATA_CHANGE messages from this loop, so every school is
                    // inserted before DATA_READY is handled. When the list is null nothing is
                    // posted and the timer stays armed.
                    handler.obtainMessage(SchoolHandler.DATA_READY)
                            .sendToTarget();
                    if (timer != null)
                        timer.cancel();
                }
            }
        };
        schoolInfoThread.start();
    }

    /**
     * @Description:设置计时器，超时判断
     */
    private void setTimer() {

        // One-shot timer: the task runs once, 500 ms after scheduling, not repeatedly.
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                checkThread();
            }

        }, 500);
    }

    /**
     * Runs on the Timer thread, so it only posts a message; the state check happens on the main
     * thread in timeHandler.
     */
    protected void checkThread() {
        Message msg = new Message();
        msg.what = TIMEOUT;

        timeHandler.sendMessage(msg);
    }

    private Handler timeHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case TIMEOUT:

                    // Thread states are compared by enum name; a worker still RUNNABLE or BLOCKED
                    // at 500 ms gets no second check from this timer.
                    if (schoolInfoThread.getState().toString()
                            .equals("TERMINATED")
                            || schoolInfoThread.getState().toString()
                                    .equals("TIMED_WAITING")) {
                        handler.obtainMessage(SchoolHandler.DATA_READY)
                                .sendToTarget();
                        timer.cancel();
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Stores the remote version as soon as it differs, before any school list is fetched; the next
     * run then reads the DAO, and getSchools still falls back to the server if the DAO is empty.
     */
    private boolean checkSchoolsChanged() {
        boolean changed = false;
        String localVersion = SaveLoginInfo.getVersionCode(this);
        String remoteVersion = JsonParser.getVersionCode(URL_SCHOOLCOUNT);
        if (!localVersion.equals(remoteVersion)) {
            Log.e(TAG, "save remote version:" + remoteVersion
                    + ", while local version is:" + localVersion);
            changed = true;
            SaveLoginInfo.saveVersionCode(this, remoteVersion);
        }
        return changed;
    }

    private List<SchoolInfo> getSchools(boolean changed) {
        List<SchoolInfo> lists;
        // A changed version forces a server fetch; otherwise the DAO is used, and an empty or null
        // DAO result also triggers a server fetch.
        if (changed == true) {
            lists = getSchoolsFromServer();
        } else {
            lists = schoolsDao.getAll();
            if ((lists == null) || (lists.size() == 0)) {
                lists = getSchoolsFromServer();
            }
        }
        return lists;
    }

    protected List<SchoolInfo> getSchoolsFromServer() {
        List<SchoolInfo> lists;
        lists = JsonParser.getSchools(URL_SCHOOLLIST);
        // The DAO is replaced only when the server returns at least one school, so an empty
        // response keeps the previously saved rows.
        if (lists.size() > 0) {
            schoolsDao.deleteAll();
            for (SchoolInfo s : lists) {
                schoolsDao.insert(s);
            }

        }
        return lists;
    }

    class SchoolHandler extends Handler {
        public static final int DATA_START = 0;

        public static final int DATA_READY = 1;

        public static final int DATA_CHANGE = 2;

        public static final int LOGO_READY = 3;

        /**
         * Runs on the main thread; message codes are sent by the worker thread, timeHandler and
         * the logo threads.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DATA_START:
                    // Empties the list and shows the spinner before any school arrives.
                    schoolList.clear();
                    adapter.notifyDataSetChanged();
                    pbWait.setVisibility(View.VISIBLE);
                    break;
                case DATA_READY:
                    pbWait.setVisibility(View.GONE);
                    SchoolInfo schoolInfo = null;
                    // Scans every row; title rows have no "schoolInfo" and are skipped by the null
                    // check. When several rows have id 1347 the last one wins.
                    for (int i = 0; i < schoolList.size(); i++) {
                        SchoolInfo infoTmp = (SchoolInfo) schoolList.get(i)
                                .get("schoolInfo");
                        if (infoTmp != null) {
                            if (infoTmp.getId() == 1347) {
                                schoolInfo = infoTmp;

                            }
                        }
                    }
                    Intent data = new Intent(getApplicationContext(),
                            LoginActivity.class);
                    // The result Intent is set with RESULT_CANCELED in both branches; only the
                    // found case carries the "schoolInfo" extra.
                    if (schoolInfo != null) {
                        adapter.setSelectedId(schoolInfo.getId());
                        data.putExtra("schoolInfo", schoolInfo);
                    } else {
                        Log.i("devlog", "can't get schoolInfo");
                    }
                    setResult(RESULT_CANCELED, data);
                    StatWrapper.onSelectUnit(SelectSchoolActivity.this);
                    finish();
                    break;
                case DATA_CHANGE:
                    Map<String, Object> item = (Map<String, Object>) msg.obj;
                    String pinyin = (String) item.get("pinyin");
                    // Requires a non-empty pinyin, since charAt(0) throws on an empty string.
                    char c = pinyin.charAt(0);
                    // A title row is added only when a new letter button was created, i.e. for the
                    // first school of each letter; the title is inserted before the school itself.
                    if (addLetterBtn(c)) {
                        addTitleItem(c);
                    }
                    insertItem2SchoolList(item);
                    adapter.notifyDataSetChanged();

                    break;
                case LOGO_READY:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取学校logo，保存在logo/phmbl目录下，以学校id为文件名
     * 
     * @param s
     */
    private void getLogo(final SchoolInfo s) {
        // Downloads and decodes one logo on its own thread, stores it in logoCache under the MD5
        // of the logo URL (the same key getView uses), then posts LOGO_READY so visible rows
        // refresh.
        new Thread() {

            public void run() {
                String logoPath = downloadLogo(s);
                if (logoPath != null) {
                    Bitmap bmp = BitmapFactory.decodeFile(logoPath);
                    if (bmp != null) {
                        String key = Md5Util.strToMd5((s.getLogo()));
                        synchronized (logoCache) {
                            logoCache.put(key, bmp);
                        }
                        handler.obtainMessage(SchoolHandler.LOGO_READY)
                                .sendToTarget();
                    }
                }

            }
        }.start();

    }

    /**
     * 下载logo文件
     * 
     * @param s
     * @return 若第一次下载则在服务器上下载否则直接返回文件路径
     */
    private String downloadLogo(SchoolInfo s) {
        // 根目录+logo目录+phmbl目录
        String logoDir = ConstantModule.homeFolder.getPath() + File.separator
                + "logo" + File.separator + "phmbl";
        // Creates the logo directory on first use, even when the school has no logo.
        File logoDirF = new File(logoDir);
        if (!logoDirF.exists()) {
            logoDirF.mkdirs();
        }
        if (s.getLogo() == null || s.getLogo().equals(""))
            return null;
        int posn = s.getLogo().lastIndexOf('.');
        if (posn < 0)
            return null;
        // File name is the school id plus the extension after the last '.', e.g. id 12 with logo
        // ".../img/a.png" gives "12.png".
        String _logo_fName = String.valueOf(s.getId())
                + s.getLogo().substring(posn);
        File logo = new File(logoDirF, _logo_fName);
        // An existing file is reused without downloading again, so a changed logo at the same
        // extension is not refetched.
        if (!logo.exists()) {
            try {
                logo.createNewFile();
                long size = NetUtil.downloadFile(s.getLogo(), logo);
                // A negative size from NetUtil.downloadFile is treated as failure; the empty file
                // is deleted so the next call retries the download.
                if (size < 0) {
                    logo.delete();
                    // 若下载失败则，直接删除，不作保存处理...
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                logo.delete();
                return null;
            }

        }
        return logo.getAbsolutePath();
    }

    /**
     * Renders both title rows and school rows from one layout, toggling which part is visible by
     * the item's "type".
     */
    class SchoolAdapter extends BaseAdapter {
        private List<Map<String, Object>> list;

        private int resId;

        private Context context;

        /**
         * Separate from the activity's selectedId; it is updated on DATA_READY and on item clicks
         * so recycled rows redraw the check mark correctly.
         */
        private int selectedId;

        private LayoutInflater inflater;

        public SchoolAdapter(List<Map<String, Object>> list, Context context) {
            this.list = list;
            this.resId = R.layout.select_school_list_item;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Same as the two-argument constructor but with a caller-chosen row layout.
         */
        public SchoolAdapter(List<Map<String, Object>> list, int resId,
                Context context) {
            this.list = list;
            this.resId = resId;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int pose) {
            return list.get(pose);
        }

        /**
         * Every row reports id 0; clicks look up the school by position instead.
         */
        public long getItemId(int id) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are recycled via a ViewHolder tag, so every branch below must reset both
            // visibility and content of the parts it uses.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(resId, null);
                holder.rlSchoolInfo = (RelativeLayout) convertView
                        .findViewById(R.id.rlSchoolInfo);
                holder.ivLogo = (ImageView) convertView
                        .findViewById(R.id.ivSchoolIcon);
                holder.tvSchoolName = (TextView) convertView
                        .findViewById(R.id.tvSchoolName);
                holder.ivSelected = (ImageView) convertView
                        .findViewById(R.id.ivSelectedIcon);
                holder.tvTitle = (TextView) convertView
                        .findViewById(R.id.tvGroupTitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Map<String, Object> item = list.get(position);
            int type = (Integer) item.get("type");
            // Stored on the holder so the click listener can tell title rows from school rows
            // without reading the list.
            holder.type = type;
            if (type == TYPE_SCHOOL) {
                SchoolInfo schoolInfo = (SchoolInfo) item.get("schoolInfo");
                String key = Md5Util.strToMd5((schoolInfo.getLogo()));

                Bitmap bm;
                synchronized (logoCache) {
                    bm = logoCache.get(key);
                }
                // A null bitmap (logo not yet loaded) clears any image left by a recycled view.
                holder.ivLogo.setImageBitmap(bm);
                if ((schoolInfo != null) && (schoolInfo.getName() != null))
                    holder.tvSchoolName.setText(schoolInfo.getName());
                if (selectedId == schoolInfo.getId()) {
                    holder.ivSelected.setVisibility(View.VISIBLE);
                } else {
                    holder.ivSelected.setVisibility(View.GONE);
                }
                holder.rlSchoolInfo.setVisibility(View.VISIBLE);
                holder.tvTitle.setVisibility(View.GONE);
            } else if (type == TYPE_TITLE) {
                holder.rlSchoolInfo.setVisibility(View.GONE);
                holder.tvTitle.setVisibility(View.VISIBLE);
                holder.tvTitle.setText((String) item.get("pinyin"));
            }
            return convertView;
        }

        public int getSelectedId() {
            return selectedId;
        }

        public void setSelectedId(int selectedId) {
            this.selectedId = selectedId;
        }

        class ViewHolder {
            RelativeLayout rlSchoolInfo;

            ImageView ivLogo;

            TextView tvSchoolName;

            ImageView ivSelected;

            TextView tvTitle;

            int type;
        }

    }

    /**
     * Marks the clicked school and sets it as the result but does not finish; the activity closes
     * on back or on DATA_READY.
     */
    class OnSchoolItemClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            SchoolAdapter.ViewHolder holder = (SchoolAdapter.ViewHolder) view
                    .getTag();
            // Title rows ignore clicks.
            if (holder.type == TYPE_TITLE) {
                return;
            }
            // Only rows currently attached to the ListView are reset; off-screen rows pick up the
            // new state from adapter.setSelectedId when they are rebound.
            for (int i = 0; i < lvSchools.getChildCount(); i++) {
                SchoolAdapter.ViewHolder h = (SchoolAdapter.ViewHolder) lvSchools
                        .getChildAt(i).getTag();
                if (h.type == TYPE_SCHOOL) {
                    h.ivSelected.setVisibility(View.GONE);
                }
            }
            ((SchoolAdapter.ViewHolder) view.getTag()).ivSelected
                    .setVisibility(View.VISIBLE);
            // Position indexes schoolList directly, which holds because the adapter is backed by
            // that same list with no header views.
            SchoolInfo schoolInfo = (SchoolInfo) schoolList.get(position).get(
                    "schoolInfo");
            adapter.setSelectedId(schoolInfo.getId());

            Intent data = new Intent(getApplicationContext(),
                    LoginActivity.class);
            data.putExtra("schoolInfo", schoolInfo);
            setResult(RESULT_CANCELED, data);
            StatWrapper.onSelectUnit(SelectSchoolActivity.this);
        }

    }

    private void injectViews() {
        lvSchools = (ListView) findViewById(R.id.lvSchools);
        pbWait = (ProgressBar) findViewById(R.id.pbWait);
        btnBack = (Button) findViewById(R.id.btnBack);
        llLetters = (LinearLayout) findViewById(R.id.llLetters);
        // Toolbar background resource is taken from the application object's getIWebViewer().
        findViewById(R.id.rlTopToolBar).setBackgroundResource(
                ((BelvoroRoboApplication) this.getApplication()).getIWebViewer()
                        .getTopToolBarBackgroudRes());
    }

    private void addTitleItem(char c) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("type", TYPE_TITLE);
        item.put("pinyin", String.valueOf(c));
        // Title pinyin is one character, so it sorts before every longer pinyin starting with that
        // letter, e.g. "B".compareTo("BJDX") < 0, putting the title ahead of all B schools.
        insertItem2SchoolList(item);
    }

    /**
     * @param c
     * @return 是否成功加入
     */
    private boolean addLetterBtn(char c) {
        // Finds the insert position that keeps buttons in ascending order, e.g. with buttons A and
        // C and c = 'B' the loop breaks at i = 1 and B is placed between them.
        int i = 0;
        for (; i < llLetters.getChildCount(); i++) {
            Button btn = (Button) llLetters.getChildAt(i);
            char btnC = btn.getText().charAt(0);
            // Returns false for a letter that already has a button, so each letter gets one button
            // and one title row.
            if (c == btnC) {
                return false;
            } else if (c < btnC) {
                break;
            }
        }
        Button btnL = (Button) LayoutInflater.from(this).inflate(
                R.layout.selecte_school_group_btn, null);
        btnL.setText((String.valueOf(c)));
        btnL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scrollSchoolList2Char(c);
            }
        });
        llLetters.addView(btnL, i);
        return true;
    }

    private void insertItem2SchoolList(Map<String, Object> item) {
        String pinyin = (String) item.get("pinyin");
        // Inserts before the first row whose pinyin compares greater; rows with equal pinyin keep
        // arrival order because equal does not trigger insertion.
        for (int i = 0; i < schoolList.size(); i++) {
            String pinyin1 = (String) schoolList.get(i).get("pinyin");
            int rest1 = pinyin.compareTo(pinyin1);
            if (rest1 < 0) {
                schoolList.add(i, item);
                return;
            }
        }
        schoolList.add(item);
        return;
    }

    private void scrollSchoolList2Char(char c) {
        // Jumps to the first row whose pinyin starts with c, which is that letter's title row
        // since titles sort first; nothing happens when no row matches.
        for (int i = 0; i < schoolList.size(); i++) {
            if (c == ((String) schoolList.get(i).get("pinyin")).charAt(0)) {
                lvSchools.setSelection(i);
                break;
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Guards against positions outside the adapter range before reading the item.
        if (firstVisibleItem < 0 || firstVisibleItem >= view.getCount())
            return;
        Map<String, Object> item = (Map<String, Object>) view
                .getItemAtPosition(firstVisibleItem);
        if (item != null) {
            String pinyin = (String) item.get("pinyin");
            if (pinyin != null) {
                // Highlights every button whose letter is a prefix of the first visible row's
                // pinyin and resets the background of all others.
                for (int i = 0; i < llLetters.getChildCount(); i++) {
                    Button btn = (Button) llLetters.getChildAt(i);
                    String text = btn.getText().toString();
                    if (pinyin.startsWith(text))
                        btn.setBackgroundResource(R.drawable.round_corner_rectangle_with_gray_stoken);
                    else
                        btn.setBackgroundColor(android.R.color.transparent);
                }
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lifecycle events are forwarded to StatWrapper in pairs with onPause.
        StatWrapper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatWrapper.onPause(this);
    }
    

}
