/*
 * Draws a speech-bubble popup: a rounded rectangle with a small triangle below it, placed above a
 * given screen point, with a book name and a book number laid over it. setPoint passes the point
 * to the inner TriangleView. That view works out the rectangle above the point, clamps it to the
 * screen width and redraws, then adds the two text views sized to the rectangle. The book name and
 * number must be set before setPoint, because the text is placed only there and only when the
 * number is non-empty.
 */
package com.elnoren.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.util.BaseDisplayUtil;

public class TrianglePopWindow extends RelativeLayout {
    private TriangleView triangleView;
    /**
     * Corner radius and triangle size are raw pixels, while the rectangle size is converted from
     * dp in the constructor.
     */
    private int round = 16;
    private int t_width = 36;
    private int t_height = 16;
    private int mWidth;
    private int mHeight;
    /**
     * These start as dp values and the constructor overwrites them with pixels.
     */
    private int rectWidth = 250;
    private int rectHeight = 80;
    /**
     * Gap in pixels between the point and the rectangle's bottom. The triangle tip sits t_height
     * below the rectangle, so it stays above the point.
     */
    private int offY = 70;
    private RectF rect;
    private Paint paint;
    private Context context;
    private TextView tvBookName;
    private TextView tvBookNo;
    private String bookName;
    private String bookNo;

    public TrianglePopWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The screen size is read once here; mWidth is the right limit used when clamping.
        mWidth = BaseDisplayUtil.getScreenWidthInPx(context);
        mHeight = BaseDisplayUtil.getScreenHeightInPx(context);
        rectWidth = BaseDisplayUtil.dp2px(context, rectWidth);
        rectHeight = BaseDisplayUtil.dp2px(context, rectHeight);

        triangleView = new TriangleView(context);
        addView(triangleView);

        tvBookName = new TextView(context);
        tvBookNo = new TextView(context);
    }

    public TrianglePopWindow(Context context) {
        this(context, null);
    }

    private void addBookName() {

        // If the number is null or empty, nothing is added, not even the name.
        if (null != this.bookNo && !this.bookNo.equals("")) {
            // The views are removed first, so repeated setPoint calls move the same views without
            // adding them twice.
            removeView(tvBookName);
            removeView(tvBookNo);
            // The name covers the rectangle except for a 26dp strip at the bottom, which the
            // number view fills.
            android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(rectWidth, rectHeight
                    - BaseDisplayUtil.dp2px(context, 26.0F));
            params.leftMargin = triangleView.getR_left();
            params.topMargin = triangleView.getR_top();
            tvBookName.setLayoutParams(params);
            tvBookName.setGravity(Gravity.CENTER);
            tvBookName.setPadding(BaseDisplayUtil.dp2px(context, 15.0F), BaseDisplayUtil.dp2px(context, 10.0F), BaseDisplayUtil.dp2px(
                    context, 15.0F), BaseDisplayUtil.dp2px(context, 5.0F));
            tvBookName.setGravity(Gravity.CENTER);
            tvBookName.setMaxLines(2);
            tvBookName.setTextSize(15);
            Log.e("wsg", "textSize = " + BaseDisplayUtil.sp2px(context, 15.0F));
            tvBookName.setTextColor(Color.rgb(105, 57, 27));
            tvBookName.setText(bookName);
            addView(tvBookName);

            // tvBookNo
            LayoutParams params2 = new LayoutParams(rectWidth, LayoutParams.WRAP_CONTENT);
            params2.leftMargin = triangleView.getR_left();
            // Places the number 26dp above the rectangle's bottom, in the strip the name view
            // leaves free.
            params2.topMargin = triangleView.getR_bottom() - BaseDisplayUtil.dp2px(context, 26.0F);
            tvBookNo.setLayoutParams(params2);
            // This padding is in raw pixels, unlike the dp padding of the name view.
            tvBookNo.setPadding(30, 0, 30, 0);
            tvBookNo.setGravity(Gravity.CENTER);
            tvBookNo.setSingleLine();
            tvBookNo.setTextSize(14);
            tvBookNo.setTextColor(Color.rgb(105, 57, 27));
            tvBookNo.setText(bookNo);
            addView(tvBookNo);
        }

    }

    public void setPoint(int x, int y) {
        triangleView.setPoint(x, y);
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setBookNo(String bookNo) {
        this.bookNo = bookNo;
    }

    private class TriangleView extends View {

        private int pointX = 0;
        private int pointY = 0;
        private int r_left = 0;
        private int r_right = 0;
        private int r_top = 0;
        private int r_bottom = 0;

        public TriangleView(Context context) {
            super(context);
            int sysVersion = Integer.parseInt(Build.VERSION.SDK);
            Log.e("wsg", "sysVersion : " + sysVersion);
            if (sysVersion >= 11) {// setLayerType 需要 API LEVEL 11 及以上
                setLayerType(View.LAYER_TYPE_SOFTWARE, null); // 阴影(setShadowLayer)需要软件绘制
            }
        }

        private void initRect() {
            // Centres the rectangle on the point with its bottom offY above it. For example, with
            // rectWidth 500 and point (300, 900), left is 50, right is 550, bottom is 830, and top
            // is 830 minus rectHeight.
            r_left = pointX - rectWidth / 2;
            r_right = pointX + rectWidth / 2;
            r_bottom = pointY - offY;
            r_top = pointY - offY - rectHeight;

            // detect left!!
            if (pointX < rectWidth / 2) {
                // A point less than half a width from the left edge pins the rectangle to x 0.
                r_left = 0;
                r_right = rectWidth;
            }

            // detect right!!
            if (pointX + rectWidth / 2 > mWidth) {
                // The right check runs after the left one, so when the screen is narrower than the
                // rectangle, the right edge decides the position.
                r_right = mWidth;
                r_left = mWidth - rectWidth;
            }

            rect = new RectF(r_left, r_top, r_right, r_bottom);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);
            // A point of 0 on either axis, which is also the state before setPoint, draws nothing.
            if (pointX == 0 || pointY == 0) {
                return;
            }

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.rgb(239, 237, 229));
            paint.setAlpha(255);
            // Puts a shadow 5px right and 5px down, with blur radius 4, under both shapes.
            paint.setShadowLayer(4, 5, 5, 0xA01F1F1F);

            Log.d("wsg", "density : " + BaseDisplayUtil.getDisplayMetrics(context).density + " , "
                    + BaseDisplayUtil.dp2px(context, 15.0F));
            canvas.drawRoundRect(rect, round, round, paint);

            // 绘制三角形
            Path path = new Path();
            // Moves the tip inward so the triangle base stays clear of the rounded corners. With
            // round 16 and width 36, pointX stays at least 34 from either edge. This changes
            // pointX itself, so later draws use the moved value.
            if (pointX - t_width / 2 < round) {
                pointX = round + t_width / 2;
            }

            if (mWidth - pointX - t_width / 2 < round) {
                pointX = mWidth - t_width / 2 - round;
            }

            // The triangle's base lies on the rectangle's bottom edge, and its tip points down by
            // t_height.
            path.moveTo(pointX - t_width / 2, r_bottom);
            path.lineTo(pointX + t_width / 2, r_bottom);
            path.lineTo(pointX, r_bottom + t_height);
            path.close();

            canvas.drawPath(path, paint);
        }

        public void setPoint(int x, int y) {
            pointX = x;
            pointY = y;
            // The rectangle is worked out before invalidate, so onDraw uses the new bounds. It
            // also comes before addBookName, which reads them through the getters.
            this.initRect();
            this.invalidate();

            addBookName();
        }

        public int getR_left() {
            return r_left;
        }

        public int getR_top() {
            return r_top;
        }

        public int getR_bottom() {
            return r_bottom;
        }
    }
}
