/*
 * Binds video series search results to reusable list rows; each result is a map that holds a
 * VideoSeriesInfo under the key videoInfo. getView inflates the row layout once per new view and
 * caches its widgets in a ListItemView tag, then setView fills them according to the mark given at
 * construction. Only mark 5 draws anything, using a cover from CoverService or a placeholder.
 * getDownloadUrl rewrites a URL by encoding everything after its last coverurl= in GB2312.
 */
package com.belvoro.capitallib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnoren.video.document.VideoSeriesInfo;
import com.belvoro.capitallib.R;
import com.belvoro.capitallib.logic.CoverService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class VideoSearchResultAdapter extends BaseAdapter {
    protected static final String TAG = VideoSearchResultAdapter.class
            .getSimpleName();
    protected static final int ACTIVITY_PATH_REQUEST = 1026561;
    protected List<Map<String, Object>> list;
    private LayoutInflater listContainer;
    private int layoutRes;
    private Context context;// 运行上下文
    /**
     * Chooses how setView fills a row; the two-argument constructor sets 0, which leaves rows
     * unfilled.
     */
    private int mark;

    public VideoSearchResultAdapter(Context context,
            List<Map<String, Object>> list) {
        this.list = list;
        this.listContainer = LayoutInflater.from(context);
        this.layoutRes = R.layout.video_search_result_list_item;
        this.context = context;
        this.mark = 0;
    }

    /**
     * @param context
     * @param list
     * @param lyaoutRes
     *            由外部指定布局文件，让Activity界面更多样化
     * @param mark
     *            所接数据的类型（标记）
     */
    public VideoSearchResultAdapter(Context context,
            List<Map<String, Object>> list, int lyaoutRes, int mark) {
        this.list = list;
        this.listContainer = LayoutInflater.from(context);
        this.layoutRes = lyaoutRes;
        this.context = context;
        this.mark = mark;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * Every row reports id 0, so callers can't tell rows apart by id.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemView listItemView = null;
        // Views are inflated and looked up only for a new row; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            listItemView = new ListItemView();
            convertView = listContainer.inflate(layoutRes, null);
            listItemView.ivCover = (ImageView) convertView
                    .findViewById(R.id.ivSearchRstCover);
            listItemView.tvTitle = (TextView) convertView
                    .findViewById(R.id.tvSearchRstTitle);
            listItemView.tvAuthor = (TextView) convertView
                    .findViewById(R.id.tvSearchRstAuthor);
            listItemView.btnRead = (Button) convertView
                    .findViewById(R.id.btnSearchRstRead);
            listItemView.btnDownload = (Button) convertView
                    .findViewById(R.id.btnSearchRstDownload);
            listItemView.tvContent = (TextView) convertView
                    .findViewById(R.id.tvSearchRstContent);
            convertView.setTag(listItemView);
        } else {
            listItemView = (ListItemView) convertView.getTag();
        }
        setView(position, listItemView);
        return convertView;
    }

    protected void setView(final int position, ListItemView listItemView) {
        // Each map must hold a VideoSeriesInfo under videoInfo; a missing key gives null, which
        // case 5 dereferences at once.
        final VideoSeriesInfo resultInfo = (VideoSeriesInfo) list
                .get(position).get("videoInfo");

        // Marks 0, 1 and 2 and any unknown value leave the row's views as the layout or the
        // recycled row left them.
        switch (mark) {
        case 0:
            break;
        case 1:

            break;
        case 2:

            break;
        case 5:
            listItemView.tvTitle.setText(resultInfo.getTitle());
            listItemView.tvAuthor.setText("主讲人：" + resultInfo.getKeySpeaker());

            // A null bitmap shows the placeholder, and a later redraw of the list shows the real
            // cover once getCover returns it.
            Bitmap bitmap = ((CoverService) CoverService.context)
                    .getCover(resultInfo.getCover());
            if (bitmap != null) {
                listItemView.ivCover.setImageBitmap(bitmap);
            } else {
                listItemView.ivCover.setImageResource(R.drawable.video_cover);
            }
            // A new listener is attached on each bind, replacing the previous one on a recycled
            // button, so it refers to this row's item.
            listItemView.btnRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String readUrl = "";
                    if (readUrl == null || readUrl.equals("")) {
                        Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Log.v(TAG, "-------title-" + resultInfo.getTitle());
                    }
                }
            });
            break;
        default:
            break;
        }

    }

    /**
     * Holder kept in each row's tag; getView never assigns tvYear, so it stays null.
     */
    public final class ListItemView { // 自定义控件集合
        public ImageView ivCover;

        public TextView tvTitle;

        public TextView tvAuthor;

        public TextView tvYear;

        public Button btnRead;

        public Button btnDownload;

        public TextView tvContent;
    }

    /**
     * Encodes the part after the last coverurl= with GB2312 URL encoding and keeps the prefix; 9
     * is the length of coverurl=. Example: a?coverurl=x y becomes a?coverurl=x+y. A URL without
     * the marker comes back unchanged.
     */
    protected String getDownloadUrl(String downUrl) {
        int index = downUrl.lastIndexOf("coverurl=");
        if (index != -1) {
            int length = downUrl.length();
            String beforIndex = downUrl.substring(0, index + 9);
            String afterIndex = downUrl.substring(index + 9, length);
            StringBuffer prefixBuffer = new StringBuffer(beforIndex);
            String encodedTail = null;
            try {
                encodedTail = URLEncoder.encode(afterIndex, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            StringBuffer sBuffer = prefixBuffer.append(encodedTail);
            downUrl = sBuffer.toString();
        }

        return downUrl;
    }
}
