package com.torrenix.wordsearchlib.select;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.icu.text.BreakIterator;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torrenix.wordsearchlib.R;

/**
 * 长按选择文本：长按选中手指下的词，两端的游标可拖动调整选区，弹出复制与查词菜单
 */
public class SelectableTextHelper {

    private final TextView mTextView;
    private final int mSelectedColor;
    private final int mCursorHandleColor;
    private final int mCursorHandleSize; //游标尺寸(px)
    private final boolean mDirectSearch; //长按直接查词

    private Spannable mSpannable;
    private BackgroundColorSpan mSpan;
    private int mStart = -1; //选区起点，-1表示未选中
    private int mEnd = -1;
    private int mTouchX;
    private int mTouchY;
    private CursorHandle mStartHandle;
    private CursorHandle mEndHandle;
    private PopupWindow mOperateWindow;
    private OnSearchClickListener mOnSearchClickListener;

    private SelectableTextHelper(Builder builder) {
        mTextView = builder.mTextView;
        mSelectedColor = builder.mSelectedColor;
        mCursorHandleColor = builder.mCursorHandleColor;
        mCursorHandleSize = (int) (builder.mCursorHandleSizeInDp * mTextView.getResources().getDisplayMetrics().density + 0.5f);
        mDirectSearch = builder.mDirectSearch;
        init();
    }

    public void setOnSearchClickListener(OnSearchClickListener listener) {
        mOnSearchClickListener = listener;
    }

    private void init() {
        mTextView.setText(mTextView.getText(), TextView.BufferType.SPANNABLE);
        mSpannable = (Spannable) mTextView.getText();
        //记录按下的位置，长按时据此选词
        mTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mTouchX = (int) event.getX();
                mTouchY = (int) event.getY();
                return false;
            }
        });
        mTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selectWordAt(mTouchX, mTouchY);
                return true;
            }
        });
        //点击其他位置取消选择
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });
    }

    private void selectWordAt(int x, int y) {
        int offset = getOffsetForPosition(x, y);
        CharSequence text = mSpannable;
        if (offset < 0 || offset >= text.length()) {
            return;
        }
        BreakIterator words = BreakIterator.getWordInstance();
        words.setText(text.toString());
        int start = words.isBoundary(offset) ? offset : words.preceding(offset);
        int end = words.following(offset);
        selectText(start, end == BreakIterator.DONE ? text.length() : end);
        if (mDirectSearch) {
            if (mOnSearchClickListener != null) {
                mOnSearchClickListener.onSearchClick(getSelectedText());
            }
        } else {
            showOperateWindow();
        }
    }

    /**
     * 文本内坐标(相对TextView)对应的字符位置
     */
    private int getOffsetForPosition(int x, int y) {
        Layout layout = mTextView.getLayout();
        if (layout == null) {
            return -1;
        }
        int line = layout.getLineForVertical(y - mTextView.getTotalPaddingTop() + mTextView.getScrollY());
        float lineX = x - mTextView.getTotalPaddingLeft() + mTextView.getScrollX();
        int offset = layout.getOffsetForHorizontal(line, lineX);
        //取手指所在的字符，而不是最近的字符间隙
        if (offset > layout.getLineStart(line) && layout.getPrimaryHorizontal(offset) > lineX) {
            offset--;
        }
        return offset;
    }

    private void selectText(int start, int end) {
        mStart = Math.min(start, end);
        mEnd = Math.max(start, end);
        if (mSpan == null) {
            mSpan = new BackgroundColorSpan(mSelectedColor);
        }
        mSpannable.setSpan(mSpan, mStart, mEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (mStartHandle == null) {
            mStartHandle = new CursorHandle(true);
            mEndHandle = new CursorHandle(false);
        }
        mStartHandle.show();
        mEndHandle.show();
    }

    private CharSequence getSelectedText() {
        return mSpannable.subSequence(mStart, mEnd).toString();
    }

    private void showOperateWindow() {
        if (mOperateWindow == null) {
            View content = View.inflate(mTextView.getContext(), R.layout.layout_text_select_pop, null);
            mOperateWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            content.findViewById(R.id.tv_copy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) mTextView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(getSelectedText(), getSelectedText()));
                    clearSelection();
                }
            });
            content.findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOperateWindow.dismiss();
                    if (mOnSearchClickListener != null) {
                        mOnSearchClickListener.onSearchClick(getSelectedText());
                    }
                }
            });
        }
        //显示在选区上方，上方放不下时显示在选区下方
        View content = mOperateWindow.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = getTextLocationOnScreen();
        Layout layout = mTextView.getLayout();
        int x = location[0] + (int) layout.getPrimaryHorizontal(mStart);
        int y = location[1] + layout.getLineTop(layout.getLineForOffset(mStart)) - content.getMeasuredHeight();
        if (y < 0) {
            y = getSelectedTextOffsetY() + mCursorHandleSize;
        }
        if (mOperateWindow.isShowing()) {
            mOperateWindow.update(x, y, -1, -1);
        } else {
            mOperateWindow.showAtLocation(mTextView, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * 取消选择，隐藏游标与菜单
     */
    private void clearSelection() {
        mStart = -1;
        mEnd = -1;
        if (mSpan != null) {
            mSpannable.removeSpan(mSpan);
        }
        if (mStartHandle != null) {
            mStartHandle.dismiss();
            mEndHandle.dismiss();
        }
        if (mOperateWindow != null) {
            mOperateWindow.dismiss();
        }
    }

    /**
     * 文本区域左上角在屏幕上的坐标
     */
    private int[] getTextLocationOnScreen() {
        int[] location = new int[2];
        mTextView.getLocationOnScreen(location);
        location[0] += mTextView.getTotalPaddingLeft() - mTextView.getScrollX();
        location[1] += mTextView.getTotalPaddingTop() - mTextView.getScrollY();
        return location;
    }

    /**
     * 选中文本所在行底部在屏幕上的Y坐标
     */
    public int getSelectedTextOffsetY() {
        Layout layout = mTextView.getLayout();
        return getTextLocationOnScreen()[1] + layout.getLineBottom(layout.getLineForOffset(Math.max(mEnd - 1, 0)));
    }

    public int getTextLineHeight() {
        return mTextView.getLineHeight();
    }

    /**
     * 选区两端的游标，拖动时移动对应的一端
     */
    private class CursorHandle extends View {
        private final PopupWindow mPopupWindow;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean mIsLeft;
        private int mDownX;
        private int mDownY;
        private int mAnchorX; //按下时游标所指文本点(屏幕坐标)
        private int mAnchorY;

        CursorHandle(boolean isLeft) {
            super(mTextView.getContext());
            mIsLeft = isLeft;
            mPaint.setColor(mCursorHandleColor);
            mPopupWindow = new PopupWindow(this, mCursorHandleSize, mCursorHandleSize, false);
            mPopupWindow.setClippingEnabled(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int r = mCursorHandleSize / 2;
            canvas.drawCircle(r, r, r, mPaint);
            //靠近文本的一角画成直角，指向选区端点
            if (mIsLeft) {
                canvas.drawRect(r, 0, mCursorHandleSize, r, mPaint);
            } else {
                canvas.drawRect(0, 0, r, r, mPaint);
            }
        }

        private int getOffset() {
            return mIsLeft ? mStart : mEnd;
        }

        /**
         * 本端所在的行：终点游标取选区最后一个字符的行
         */
        private int getLine(Layout layout) {
            return layout.getLineForOffset(mIsLeft ? getOffset() : Math.max(getOffset() - 1, 0));
        }

        void show() {
            int[] location = getTextLocationOnScreen();
            Layout layout = mTextView.getLayout();
            int x = location[0] + (int) layout.getPrimaryHorizontal(getOffset()) - (mIsLeft ? mCursorHandleSize : 0);
            int y = location[1] + layout.getLineBottom(getLine(layout));
            if (mPopupWindow.isShowing()) {
                mPopupWindow.update(x, y, -1, -1);
            } else {
                mPopupWindow.showAtLocation(mTextView, Gravity.NO_GRAVITY, x, y);
            }
        }

        void dismiss() {
            mPopupWindow.dismiss();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int[] location = getTextLocationOnScreen();
                    Layout layout = mTextView.getLayout();
                    int line = getLine(layout);
                    mDownX = (int) event.getRawX();
                    mDownY = (int) event.getRawY();
                    mAnchorX = location[0] + (int) layout.getPrimaryHorizontal(getOffset());
                    mAnchorY = location[1] + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2;
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveTo(mAnchorX + (int) event.getRawX() - mDownX, mAnchorY + (int) event.getRawY() - mDownY);
                    break;
                case MotionEvent.ACTION_UP:
                    showOperateWindow();
                    break;
            }
            return true;
        }

        /**
         * 把本端移到屏幕坐标所指的字符间隙
         */
        private void moveTo(int rawX, int rawY) {
            int[] location = getTextLocationOnScreen();
            Layout layout = mTextView.getLayout();
            int line = layout.getLineForVertical(rawY - location[1]);
            int offset = layout.getOffsetForHorizontal(line, rawX - location[0]);
            int other = mIsLeft ? mEnd : mStart;
            if (offset == other) {
                return;
            }
            //越过另一端时两个游标交换角色
            if (mIsLeft ? offset > other : offset < other) {
                mIsLeft = !mIsLeft;
                CursorHandle otherHandle = this == mStartHandle ? mEndHandle : mStartHandle;
                otherHandle.mIsLeft = !otherHandle.mIsLeft;
                mStartHandle = mIsLeft ? this : otherHandle;
                mEndHandle = mIsLeft ? otherHandle : this;
                otherHandle.invalidate();
                invalidate();
            }
            selectText(mIsLeft ? offset : other, mIsLeft ? other : offset);
        }
    }

    public static class Builder {
        private final TextView mTextView;
        private int mCursorHandleColor = Color.BLUE;
        private int mSelectedColor = Color.CYAN;
        private float mCursorHandleSizeInDp = 24;
        private boolean mDirectSearch;

        public Builder(TextView textView) {
            mTextView = textView;
        }

        public Builder setCursorHandleColor(int cursorHandleColor) {
            mCursorHandleColor = cursorHandleColor;
            return this;
        }

        public Builder setCursorHandleSizeInDp(float cursorHandleSizeInDp) {
            mCursorHandleSizeInDp = cursorHandleSizeInDp;
            return this;
        }

        public Builder setSelectedColor(int selectedBgColor) {
            mSelectedColor = selectedBgColor;
            return this;
        }

        public Builder setDirectSearch(boolean directSearch) {
            mDirectSearch = directSearch;
            return this;
        }

        public SelectableTextHelper build() {
            return new SelectableTextHelper(this);
        }
    }
}
