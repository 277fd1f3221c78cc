/*
 * Lays out and decorates a grid RecyclerView whose items form groups of consecutive equal tags,
 * six items per row. It leaves a taller gap above the first row of each group and paints the tag
 * title there. It widens the last item of each group so that item fills the rest of its row. It
 * also pins the title of the first visible item's group at the top, and the next group pushes that
 * title up. The constructor builds every position table once from gridModels; getItemOffsets
 * installs the span lookup on its first call, and both draw passes read the same tables.
 */
package com.talnetor.ketpet.common;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.SparseIntArray;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.TreeSet;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Full width of the header bands, also used to derive the width of one grid cell.
     */
    private int windowWidth;
    private int defaultMargin;//默认间距
    /**
     * Height of the gap above a group's first row; the painted band sits inside it with 10 pixels
     * cut off at top and bottom.
     */
    private int tagMargin;//tag间距高度

    private Paint mPaint;
    private TextPaint mTextPaint;

    private int totalCount; //条目数量

    static private String DEFAULT_COLOR_STRING = "#F7F7F7";

    /**
     * Positions from 1 onward map to their group's first position; position 0 has no entry, so get
     * falls back to 0, which is correct for it.
     */
    private SparseIntArray offsetList = new SparseIntArray();//key=position, value = 开始绘制条目的position;
    private List<GridModel> gridModels;
    private GridLayoutManager.SpanSizeLookup sizeLookup;
    /**
     * The first row of each group, up to six positions. These get tagMargin on top and have a
     * title painted above them.
     */
    private TreeSet<Integer> headPaddingSet = new TreeSet<>(); //header绘制条目的position
    /**
     * Maps the last item of every group except the final one to the span it needs to finish its
     * row.
     */
    private SparseIntArray groupFootWidget = new SparseIntArray();//key=position
    /**
     * Number of items in the last row of the final group; only those items get a bottom margin.
     */
    private int bottomCount; //到底部有多少个需要补齐

    public GridItemDecoration(int defaultMargin, int defaultTagMargin, int windowWidth, List<GridModel> gridModels) {
        this.defaultMargin = defaultMargin;
        this.tagMargin = defaultTagMargin;
        this.windowWidth = windowWidth;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.parseColor(DEFAULT_COLOR_STRING));
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        this.gridModels = gridModels;
        totalCount = gridModels.size();

        int size = gridModels.size();
        // Items per row; getItemOffsets uses the same six as a literal.
        int maxCountEachLine = 6;
        //{0,0,0,0,0,0,10,10,10,20}
        //{0,1,2,3,4,5,10,11,12...}
        TreeSet<Integer> tempTitleStartPosition = new TreeSet<>(); // {0, 6, 10,}
        tempTitleStartPosition.add(0);
        // Marks the first group's header row: at most six positions, stopping at the list end or
        // before the first tag change.
        for (int j = 0; j < maxCountEachLine; j++) {
            headPaddingSet.add(j);
            if (j >= size - 1) {
                break;
            } else {
                //Power => Music 或者 Music => 结束 提前停止
                if (!gridModels.get(j).getTag().equals(gridModels.get(j + 1).getTag())) {
                    break;
                }
            }
        }


        for (int i = 1; i < size; i++) {
            String tag = gridModels.get(i).getTag();
            // A tag change makes i - 1 a group tail. last() still holds the old group's start here
            // because the new start is added below. Example: a group starts at 0 and the tag
            // changes at 4, so (3 - 0) % 6 = 3 and the tail spans 3, which fills the row.
            if (!tag.equals(gridModels.get(i - 1).getTag()) && tempTitleStartPosition.size()>0) {
                //得tag出现突变,某一空间需要补齐
                groupFootWidget.put(i - 1, maxCountEachLine - (i - 1 - tempTitleStartPosition.last())%maxCountEachLine);
            }
            if (!headPaddingSet.contains(i)) { //如果condition满足，说明i不在已经绘制的header区域内
                // A new group starts at i, so its start is recorded and its first row is marked by
                // the same rule as the first group.
                if (!tag.equals(gridModels.get(i - 1).getTag())) {  //如果Tag发生变化(前一个条目的tag与当前条目的tag不相等)
                    tempTitleStartPosition.add(i);
                    //添加之后默认填满maxCountEachLine个,以此添加到appendHeaderPosition中
                    for (int j = 0; j < maxCountEachLine; j++) {
                        headPaddingSet.add(i + j);
                        if (i + j >= size - 1) {
                            break;
                        } else {
                            //Power => Music 或者 Music => 结束 提前停止
                            if (!tag.equals(gridModels.get(i + j + 1).getTag())) {
                                break;
                            }
                        }
                    }
                }
            }

            // Stored after any new start is added, so a group's first item maps to itself.
            offsetList.put(i, tempTitleStartPosition.last());
        }

        int lastStartPoint = tempTitleStartPosition.last();
        // Example: 14 items with the last group starting at 10 gives 4; a full last row gives 6.
        bottomCount = (totalCount - lastStartPoint - 1) % maxCountEachLine + 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildCount() <= 0) {
            return;
        }
        // The lookup is built and attached only once. The layout manager must be a
        // GridLayoutManager: another type fails the cast, and a missing one throws.
        if (sizeLookup == null) {
            sizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int index = groupFootWidget.indexOfKey(position);
                    if (index >= 0) {
                        return groupFootWidget.valueAt(index);
                    } else {
                        return 1;
                    }
                }
            };
            GridLayoutManager gridLayoutManager = (GridLayoutManager) parent.getLayoutManager();
            if (gridLayoutManager != null) {
                gridLayoutManager.setSpanSizeLookup(sizeLookup);
            } else {
                throw new NullPointerException();
            }
        }

        int position = parent.getChildAdapterPosition(view);
        // The offset restarts at each group, so modLine is the column within that group's rows.
        int offset = position - offsetList.get(position);//每个条目的相对偏移量,0,1,2,3,4,5....
        int modLine = offset % 6;


        if (headPaddingSet.contains(position)) { //如果是条目头部，则有顶部高度
            outRect.top = tagMargin;
        } else {
            outRect.top = defaultMargin;//普通条目顶部偏移量
        }

        // Left and right insets are staggered so every neighbouring pair adds up to defaultMargin,
        // and the outer edges get defaultMargin too. Example with 12: column 0 gets left 12 and
        // right 2, column 1 gets left 10 and right 4, giving a gap of 2 + 10 = 12.
        outRect.left = defaultMargin - (defaultMargin * modLine / 6);
        int index = groupFootWidget.indexOfKey(position);
        if (index >= 0) { //判断是否为分组尾部，是则应该有特殊的右侧偏移
            int spanSize = groupFootWidget.valueAt(index);
            // The tail occupies spanSize cells. Its right inset covers the extra cells and their
            // gaps, so it shows as one cell followed by blank space. One cell is (windowWidth - 7
            // * defaultMargin) / 6 wide.
            outRect.right = spanSize * defaultMargin + (((windowWidth - defaultMargin * 7) / 6) * (spanSize - 1));//显示空分区
        } else {
            outRect.right = (defaultMargin + defaultMargin * modLine) / 6;
        }

        // Only items in the final row of the last group reach this branch.
        if (totalCount - bottomCount <= position) {
            outRect.bottom = defaultMargin;
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        // Every child in a header row repaints the same full-width band and title in the gap above
        // it.
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            int index;
            index = parent.getChildAdapterPosition(view);
            if (headPaddingSet.contains(index)) {
                int bottom = view.getTop() - 10;
                int top = view.getTop() - tagMargin + 10;
                int height = bottom - top;

                c.drawRect(new RectF(0, top, windowWidth, bottom), mPaint);

                // The text is 55% of the band height. Example: tagMargin 60 gives a band of 40 and
                // a size of 40 - 18 = 22.
                mTextPaint.setTextSize(height - (int) (height * 0.45f));
                mTextPaint.setColor(Color.parseColor("#7C7C7C"));
                Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
                // The baseline is set so the text's midpoint, the average of the font's top and
                // bottom, lands at the band's center.
                float textPosition = top + (height >> 1) - fontMetrics.top / 2 - fontMetrics.bottom / 2;

                String title = gridModels.get(index).getTag();//获取文本内容
                c.drawText(title, defaultMargin, (int) textPosition, mTextPaint);//在defaultMargin处绘制文字
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildCount() <= 0) {
            return;
        }

        // The first attached child stands for the top of the list, and its tag becomes the pinned
        // title.
        View view = parent.getChildAt(0);
        int firstPosition = parent.getChildAdapterPosition(view);
        String firstTag = gridModels.get(firstPosition).getTag();//第一个可见item的tag


        // The pinned band's default height matches the band that onDraw paints above a header row.
        int bottom = tagMargin - 20;
        int top = 0;

        Paint.FontMetrics fontMetrics;
        int textHeight = (tagMargin - 20) - (int) ((tagMargin - 20) * 0.45f);

        // Looks ahead up to six items, fewer near the end; if a different tag starts in that range,
        // the sticky header is shrunk to the first child's bottom so the next header pushes it up.
        if (firstPosition + 1 < totalCount) {
            int j;
            for (j = firstPosition + 1; j < Math.min(firstPosition + 7, totalCount); j++) {
                String tag = gridModels.get(j).getTag();
                if (firstTag.equals(tag)) {
                    continue;
                }
                int currentBottom;
                // The first child's bottom plus 10 replaces the default only when it is smaller,
                // so the band shrinks as that row scrolls off.
                currentBottom = view.getBottom() + 10; //一个条目底部偏移量
                if (currentBottom < bottom) {
                    bottom = currentBottom; //选出最小的
                }
                break;
            }
        }


        c.drawRect(new RectF(0, 0, windowWidth, bottom), mPaint);
        fontMetrics = mTextPaint.getFontMetrics();
        mTextPaint.setTextSize(textHeight);
        mTextPaint.setColor(Color.parseColor("#7C7C7C"));

        int height = bottom - top;
        // The title stays centered in the current band height, so it rises as the band shrinks.
        float textPosition = top + (height >> 1) - fontMetrics.top / 2 - fontMetrics.bottom / 2;
        c.drawText(firstTag, defaultMargin, (int) (textPosition), mTextPaint);

    }
}
