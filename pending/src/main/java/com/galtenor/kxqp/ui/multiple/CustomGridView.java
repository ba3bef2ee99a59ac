/*
 * A GridView that lays out AppInfo items in square cells, draws separator lines over them, and
 * handles taps (launch or purchase checks) and long presses per item. When EditState's edit uid
 * equals this grid's uid, holding an item for one second starts a drag. dispatchTouchEvent records
 * the down point and snapshots the item, LongClickRunnable shows a floating copy through
 * WindowManager, and onTouchEvent moves it via updateDragImage. That step runs animateSwap, whose
 * animation end reorders the list through swapItems, and posts mScrollRunnable to auto-scroll the
 * outer MainScrollView. On release, endDrag passes the start and final positions to
 * InitialData.moveApp. setList must receive a non-empty list first, because the adapter and
 * position checks depend on the list field.
 */
package com.galtenor.kxqp.ui.multiple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.top.R;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.util.VipManager;
import com.galtenor.kxqp.util.LayoutDirectionUtil;
import com.galtenor.kxqp.util.StatisticsUtil;
import com.galtenor.kxqp.util.GuideHintHelper;
import com.galtenor.kxqp.util.FreeTrialHelper;
import com.galtenor.kxqp.util.MainThreadHandler;
import com.galtenor.kxqp.util.AddCloneHelper;
import com.galtenor.kxqp.util.ColumnUtil;
import com.galtenor.kxqp.util.VipPayLauncher;
import com.galtenor.kxqp.util.DisplayUtil;
import com.galtenor.kxqp.util.AppStateChecker;
import com.galtenor.kxqp.util.ListEditHelper;
import com.galtenor.kxqp.util.LoadingHelper;
import com.galtenor.kxqp.util.AppIconLoader;
import com.galtenor.kxqp.util.AppLauncher;
import com.galtenor.kxqp.util.CacheCleaner;
import com.galtenor.kxqp.util.display.DensityUtil;
import com.brabezo.keepalive.help.MainActivity;
import com.brabezo.keepalive.help.widget.ItemLongPressHelper;
import com.brabezo.keepalive.help.widget.OnListChangeListener;
import com.brabezo.keepalive.help.widget.NeedScrollParent;
import com.brabezo.keepalive.help.ToastUtil;
import com.brabezo.keepalive.help.Arm64Checker;
import com.brabezo.keepalive.help.AppInfo;
import com.brabezo.keepalive.help.MainScrollView;
import com.brabezo.keepalive.help.BaseAppAdapter;
import com.brabezo.keepalive.help.PrefsHelper;
import com.brabezo.keepalive.help.GridItemHolders;
import com.brabezo.keepalive.device.DeviceIds;
import com.brabezo.keepalive.IntentTypes;
import com.brabezo.keepalive.EditState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * GridView，处理长按图标可拖拽事件
 */
public class CustomGridView extends GridView {
    /*交换完成时被拖拽项执行的动画*/
    private Animation mUDAnimation;
    /*开始滚动的边界*/
    private int mDownScrollBorder;
    /**
     * Set on each ACTION_DOWN once the scroll view is known: a quarter of screenHeight here and
     * three quarters in mDownScrollBorder. For a 2000 px screen they are raw Y 500 and 1500.
     */
    private int mUpScrollBorder;
    /*按下时所在的位置*/
    private int mDownPosition;
    /*开始拖拽、移动，交换时用的游标*/
    private int mDragPosition;
    /*长按开始拖拽时的位置*/
    private int mFirstPosition;
    /*拖拽时图标的WindowManager*/
    private final WindowManager mWindowManager;
    /*被拖图标生成的Bitmap，它将伴随着拖拽在view上移动*/
    private Bitmap mDragBitmap;
    /*按下时的相对坐标*/
    private int mStartDragPointX;
    /**
     * Grid-local coordinates of the down point, used by pointToPosition and as the origin of the 2
     * px dead zone in onTouchEvent.
     */
    private int mStartDragPointY;
    /*按下点到item顶部的距离*/
    private int mOffsetY;
    /*按下点到item左侧的距离*/
    private int mOffsetX;

    /*拖拽时与之互换的位置*/
    private int mTempPosition;
    /*记录当前拖拽的图标视图*/
    private View mDragItemView = null;
    /*上下滚动的方向，1 向下，-1 向上*/
    private int mDirection = 0;
    /*当前每行显示的列数*/
    private int mNumColumns;
    private final boolean INTERACTIVE_MODE;
    /*每个App item对应的uid*/
    private int uid = 0;

    /**
     * Floating copy of the dragged cell, added to the WindowManager. It is non-null only between
     * showDragImage and removeDragImage, and onTouchEvent uses that as its gate for drag handling.
     */
    private ImageView mDragImageView; // 拖拽时显示的图片
    /**
     * Created in showDragImage and reused by every updateDragImage call, so moves only work after
     * the floating image has been shown.
     */
    private WindowManager.LayoutParams mWindowParams;

    /**
     * Looked up lazily during measure; while it is null there is no auto-scroll and EditState's
     * dragging flag is not touched.
     */
    private MainScrollView mScrollView;
    private final Vibrator vibrator; // 震动开始拖动
    /**
     * One-shot request consumed by the next dispatchDraw, which then calls adjustScrollForDrag and
     * clears it.
     */
    public boolean needScrollCheck = false;
    /**
     * Taken from DeviceIds display metrics; stays 0 if that lookup throws, which also zeroes both
     * scroll borders.
     */
    private int screenHeight = 0;

    /**
     * Cell size is derived from this: each cell is a square of screenWidth divided by the column
     * count.
     */
    private int screenWidth = 0;
    /**
     * True from ACTION_DOWN until the finger leaves the pressed item or lifts, so the pending
     * long-press runnable is removed only once.
     */
    private boolean hasProcessedLongClick = false; //长按事件是否仍在等待触发
    int splitLineColor;
    /**
     * Set after a tap on a pre-to-list item; dispatchDraw then calls refreshLastItemHint, which
     * clears it.
     */
    public boolean pendingRefresh = false;
    /**
     * Stroke paint for the separator lines; its width is stepped down by mHandlers.
     */
    private final Paint mPaint;
    /*按下时的绝对坐标*/
    private int realTouchX, realTouchY;
    /*拖拽开始点的绝对Y坐标*/
    private int mRawDragStartY;
    /*移动时的相对坐标*/
    private int moveX;
    /**
     * Last grid-local move point, reused by animateSwap both from updateDragImage and from
     * mScrollRunnable.
     */
    private int moveY;
    /*移动时的绝对坐标*/
    private int rawMoveX;
    /**
     * Last raw move Y, compared against the scroll borders in mScrollRunnable.
     */
    private int rawMoveY;

    /**
     * Null until setList gets a non-empty list; isValidPosition reports false while it is null.
     */
    private GridAppAdapter mCustomAdapter;
    /**
     * Shared by the adapter, which reads it for every count and item; swapItems and the delete
     * callback change it in place.
     */
    private List<AppInfo> list;
    /**
     * Message 1 narrows the stroke by defWidth and redraws. dispatchDraw re-sends it every 10 ms
     * while currentLineWidth is above line_width. For example, a 12 px stroke with a 6 px step
     * becomes 6, and the next draw pins it at line_width.
     */
    final Handler mHandlers = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    currentLineWidth -= defWidth;
                    mPaint.setStrokeWidth(currentLineWidth);
                    invalidate();
                }
            }
        }
    };
    /*线宽每次递减的值*/
    private float defWidth = 2;
    /*最大线宽*/
    private float defWidthMax = 8;
    /*默认线宽*/
    private float line_width = 2;
    /**
     * Stroke width in use; starts at 2 before any dp conversion, so the first draw with line_width
     * at or above 2 pins it to line_width.
     */
    private float currentLineWidth = 2;
    private final long longPressDelay = 1000;
    /**
     * Set by LongClickRunnable once the hold completes and cleared on ACTION_UP in onTouchEvent.
     */
    private boolean mIsDrag = false;
    /**
     * Both runnables are posted and removed through this one handler, so removeCallbacks always
     * targets the same queue.
     */
    private final Handler mainHandler = new MainThreadHandler();
    /**
     * True from the start of a swap animation until its target animation ends; it blocks new swaps
     * in between.
     */
    private boolean mIsAnimating = false;
    /**
     * Set by endDrag once the drop cell is found, so a swap animation that ends after release does
     * not dim that cell again.
     */
    private boolean dropped = false;
    /**
     * toString of the animation started on the swap target, used by the shared listener to
     * recognise that one animation among all started.
     */
    private String mAnimationTag;
    private OnListChangeListener onListChangeListener;
    private final Context context;
    /**
     * Handles long presses on items when the grid is not in edit mode.
     */
    private final ItemLongPressHelper dragHelper;
    /**
     * Subtracted from the floating image's window Y in showDragImage and updateDragImage.
     */
    private int statusBarHeight;

    public CustomGridView(Context context) {
        this(context, null);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * dispatchDraw reads this on every draw, so a new colour appears at the next redraw.
     */
    public void setSplitLineColor(int splitLineColor) {
        this.splitLineColor = splitLineColor;
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        INTERACTIVE_MODE = true;

        //初始化线宽
        this.context = context;
        // dp sizes are converted to pixels once here. With density 3, line_width becomes 6 px and
        // defWidth 6 px.
        defWidth = DensityUtil.dpToPx(context, defWidth);
        line_width = DensityUtil.dpToPx(context, line_width);
        defWidthMax = DensityUtil.dpToPx(context, defWidthMax);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        dragHelper = new ItemLongPressHelper();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // On failure the sizes stay 0, which makes cells 0 px wide and both scroll borders 0.
        try {
            statusBarHeight = DeviceIds.getStatusBarHeight(context);
            DisplayMetrics dm = DeviceIds.getDisplayMetrics(context);
            screenHeight = dm.heightPixels;
            screenWidth = dm.widthPixels;
        } catch (Exception e) {
            logMessage("e" + e);
        }
        // Default separator colour, replaceable through setSplitLineColor.
        splitLineColor = DisplayUtil.getColor(context, R.color.priv_main_color_bg);

        //禁止多点触摸事件拆分分发
        setMotionEventSplittingEnabled(false);
    }

    /**
     * Builds a fresh adapter on every call; it reads the outer list directly, so no data is passed
     * in.
     */
    private void initAdapter() {
        mCustomAdapter = new GridAppAdapter();
        setAdapter(mCustomAdapter);

    }

    public GridAppAdapter getCustomAdapter() {
        return mCustomAdapter;
    }

    /**
     * Requires an earlier setList with a non-empty list, since mCustomAdapter is null until then.
     */
    public void notifyAdapterChanged() {
        mCustomAdapter.notifyDataSetChanged();
    }

    /**
     * 设置图片数据源
     *
     * @param list
     */
    public void setList(List<AppInfo> list) {
        // A null or empty list is ignored, so the previous list and adapter stay and the grid
        // cannot be emptied through this method.
        if (list == null || list.isEmpty()) {
            return;
        }
        this.list = list;
        initAdapter();
    }

    /**
     * 获取图片数据源，防止空指针
     *
     * @return
     */
    public List<AppInfo> getList() {
        // Creates an empty list lazily but no adapter, so isValidPosition still returns false
        // afterwards.
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * app可拖动时  notify
     *
     * @param onListChangeListener
     */
    public void setListener(OnListChangeListener onListChangeListener) {
        // Null is ignored, so an installed listener cannot be cleared this way.
        if (onListChangeListener != null) {
            this.onListChangeListener = onListChangeListener;
        }
    }


    /**
     * 刷新最后一个item的提示
     */
    private void refreshLastItemHint() {
        if (!pendingRefresh) {
            return;
        }
        pendingRefresh = false;
        // The child index matches the adapter position here because onMeasure lets every row be
        // laid out, so the first child is position 0.
        View lastItem = getChildAt(getCount() - 1);
        if (lastItem == null) {
            return;
        }
        // Relies on getView having tagged every cell with an ItemHolder.
        GridItemHolders.ItemHolder holder = (GridItemHolders.ItemHolder) lastItem.getTag();
        RelativeLayout rootRelative = holder.rootLayout;
        ImageView imgPoint = holder.hintPoint;
        ImageView imgFront = holder.frontIcon;
        TextView textName = holder.appName;
        if (rootRelative == null || imgPoint == null || imgFront == null || textName == null) {
            return;
        }
        // Shows the guide hint on the last cell's views, then runs the cache cleaner.
        GuideHintHelper.getInstance().showHint(context, rootRelative, imgPoint, textName, imgFront);
        CacheCleaner.getInstance().clean(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The AT_MOST height of Integer.MAX_VALUE >> 2 makes GridView measure its full content
        // height so all rows show inside the outer scroll view. The shift keeps the size within
        // the bits MeasureSpec leaves beside its mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));

        // Running the lookup during measure means mScrollView is normally set before the first
        // touch.
        findScroller();
    }

    /**
     * 查找主滚动容器
     */
    private void findScroller() {
        if (mScrollView == null) {
            // context must be an Activity; if the id is not found the field stays null and the
            // lookup repeats on the next measure.
            mScrollView = ((Activity) context).findViewById(R.id.main_scroller);
        }
    }


    /**
     * 父容器位于屏幕下方时，滚动主容器使其进入可视区域
     */
    private void adjustScrollForDrag() {
        // Scrolls the outer view so the grid's parent is not mostly below the screen, then tells
        // the NeedScrollParent grandparent the scroll is done.
        if (mScrollView == null) {
            return;
        }

        // 获取父容器和祖父容器
        View parent = (View) getParent();
        View grandParent = parent == null ? null : (View) parent.getParent();

        // 只处理NeedScrollParent容器
        if (!(grandParent instanceof NeedScrollParent)) {
            return;
        }

        // 更新父容器布局
        parent.requestLayout();

        int[] locationArr = new int[2];
        // Window coordinates are used so parentTop can be compared directly with screenHeight.
        parent.getLocationInWindow(locationArr);
        int parentTop = locationArr[1];
        int parentHeight = parent.getHeight();

        // 父容器的三分之二超出屏幕时向下滚动
        if (parentHeight * 2 / 3 + parentTop > screenHeight) {
            // Scrolls enough to show the parent's bottom plus 48 dp. Example: top 1600, height
            // 600, screen 1920, density 3: 400 + 1600 > 1920, so it scrolls 1600 + 600 - 1920 +
            // 144 = 424 px.
            int scrollDistance = (parentTop + parentHeight - screenHeight
                    + DensityUtil.dpToPx(context, 48));
            int nowScrollDistance = mScrollView.getScrollY();
            mScrollView.scrollBy(0, scrollDistance);
            ((NeedScrollParent) grandParent).setNeedScrollToAddPosition(false);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the separator lines land on top of them.
        super.dispatchDraw(canvas);

        // Runs after the children are drawn, so the parent's location reflects the current layout.
        if (needScrollCheck) { // 执行一次滑动
            adjustScrollForDrag();
            needScrollCheck = false;
        }

        if (pendingRefresh) {
            refreshLastItemHint();
        }
        final int numColumns;
        int childCount = getChildCount();
        if (childCount <= 0) {
            return;
        }
        View child = getChildAt(0);
        if (child == null) {
            return;
        }
        // Column count comes from the first child: a 1080 px grid with 270 px cells gives 4. It is
        // 0 when the child is wider than the grid, and then no lines are drawn.
        numColumns = getWidth() / child.getWidth();
        mNumColumns = numColumns;
        if (mNumColumns == 0) {
            return;
        }
        /*网格的行数*/
        final int rowNumColumns;
        // Rows are rounded up by adding one: 9 children in 4 columns give 3 rows, and 8 give 3 as
        // well; the extra row has no child at index 8 and is skipped.
        rowNumColumns = childCount / mNumColumns + 1;

        /*画item分隔线*/
        mPaint.setColor(splitLineColor);
        // While the stroke is wider than line_width, a step-down message is queued; otherwise the
        // stroke is pinned at line_width.
        if (currentLineWidth > line_width) {
            mHandlers.sendEmptyMessageDelayed(1, 10);
        } else {
            mPaint.setStrokeWidth(line_width);
            currentLineWidth = line_width;
        }
        final boolean isRtl = LayoutDirectionUtil.isRtl();
        for (int i = 0; i < rowNumColumns; i++) {
            // Index of the first cell in row i; each row's lines are measured from that cell.
            int index = mNumColumns * i;
            child = getChildAt(index);
            if (child != null) {
                int rectWidth = child.getWidth();
                /*每一行中每一列所对应的XY的坐标信息绘制*/
                for (int j = 0; j < mNumColumns - 1; j++) {
                    /*绘制列分割线*/
                    float startX, startY, stopX, stopY;

                    if (isRtl) {
                        // In RTL the row's first child is rightmost, so lines go leftward from its
                        // left edge. In LTR they go rightward from its right edge: with 270 px
                        // cells and 4 columns, at x 270, 540 and 810.
                        startX = child.getLeft() - (rectWidth * j);
                    } else {
                        startX = child.getRight() + (rectWidth * j);
                    }
                    startY = child.getTop();
                    stopX = startX;
                    stopY = child.getBottom();
                    /*分别对应开始XY,结束XY的坐标*/
                    canvas.drawLine(startX, startY, stopX, stopY, mPaint);
                }
                // 绘制底部分割线
                canvas.drawLine(0, child.getBottom(), getWidth(), child.getBottom(), mPaint);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the grid whose uid matches EditState's edit uid takes over touch handling; other
        // grids dispatch normally.
        if (EditState.getEditUid() != uid) {
            return super.dispatchTouchEvent(ev);
        }
        int x;
        int y;

        // Hold time before a drag starts.
        long DELAY = 1000;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mScrollView != null) {
                    // EditState is marked as dragging from down until up or cancel, but only when
                    // the outer scroll view exists.
                    EditState.setDragging(true);
                }
                hasProcessedLongClick = true;
                mStartDragPointX = (int) ev.getX();
                mStartDragPointY = (int) ev.getY();
                /*拖拽绝对坐标*/
                realTouchX = (int) ev.getRawX();
                realTouchY = (int) ev.getRawY();
                /*拖拽开始点的坐标*/
                mRawDragStartY = realTouchY;
                // Down events are consumed without calling super, so in edit mode the cells' own
                // click and long-click listeners never see them.
                mDownPosition = pointToPosition(mStartDragPointX, mStartDragPointY);
                logMessage("create bitmap " + isValidPosition(mDownPosition));
                if (mDownPosition == AdapterView.INVALID_POSITION || !isValidPosition(mDownPosition)) {
                    return true;
                }
                // Child index is the adapter position minus the first visible position.
                mDragItemView = getChildAt(mDownPosition - getFirstVisiblePosition());
                if (mDragItemView == null) {
                    return true;
                }
                /*按住1s后开始拖拽*/
                mainHandler.removeCallbacks(LongClickRunnable);
                mainHandler.postDelayed(LongClickRunnable, DELAY);
                // Distance from the item's top-left to the finger, kept so the floating image
                // stays under the same point of the cell.
                mOffsetY = mStartDragPointY - mDragItemView.getTop();
                mOffsetX = mStartDragPointX - mDragItemView.getLeft();
                if (mScrollView != null) {
                    // Borders are recomputed on each down from screenHeight; they stay at their
                    // old values if the scroll view is missing.
                    mDownScrollBorder = screenHeight * 3 / 4;
                    mUpScrollBorder = screenHeight / 4;
                }
                /* 根据mDragItemView创建镜像 */
                ViewGroup mDragItemViewGroup = (ViewGroup) mDragItemView;
                View view = mDragItemViewGroup.findViewById(R.id.root_relative);
                // The cache is rebuilt on every down so the snapshot shows the cell's current
                // state; this happens even if the hold never reaches one second.
                view.destroyDrawingCache();
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                mDragBitmap = Bitmap.createBitmap(view.getDrawingCache());
                view.setDrawingCacheEnabled(false);
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (mDragItemView == null) {
                    return true;
                }
                x = (int) ev.getX();
                y = (int) ev.getY();
                // Leaving the pressed cell before the second elapses cancels the pending drag.
                // After the drag has started, leaving the cell has no effect here.
                if (!isPointInView(mDragItemView, x, y) && hasProcessedLongClick) {
                    mainHandler.removeCallbacks(LongClickRunnable);
                    hasProcessedLongClick = false;
                }
            }
            // Moves skip super dispatch and go straight to this view's onTouchEvent.
            return onTouchEvent(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mScrollView != null) {
                    EditState.setDragging(false);
                }
                hasProcessedLongClick = false;
                // Cancels a long press that has not fired yet and stops any repeating auto-scroll.
                mainHandler.removeCallbacks(LongClickRunnable);
                mainHandler.removeCallbacks(mScrollRunnable);
                return onTouchEvent(ev);
            default:
                // Other actions, such as extra pointers, take normal dispatch.
                return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Inclusive bounds check in grid coordinates, since a child's left and top are relative to
     * this grid.
     */
    private boolean isPointInView(View view, int pointX, int pointY) {
        int left = view.getLeft();
        int top = view.getTop();
        int width = view.getWidth();
        int height = view.getHeight();
        return pointX >= left && pointX <= left + width && pointY >= top && pointY <= top + height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Before the hold completes, or without a floating image, events get normal GridView
        // handling.
        if (!mIsDrag || mDragImageView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                if (mDragItemView == null) {
                    return true;
                }
                // If edit mode is left mid-drag (edit uid -1), the drag is ended at once.
                if (EditState.getEditUid() == -1) {
                    mainHandler.removeCallbacks(LongClickRunnable);
                    mainHandler.removeCallbacks(mScrollRunnable);
                    endDrag();
                    return true;
                }
                moveX = (int) ev.getX();
                moveY = (int) ev.getY();
                rawMoveX = (int) ev.getRawX();
                rawMoveY = (int) ev.getRawY();
                // A 2 px dead zone around the down point suppresses jitter. Direction compares raw
                // Y with the down point, not the previous move, so it reads down whenever the
                // finger is below where it started.
                if (Math.abs(moveX - mStartDragPointX) > 2 || Math.abs(moveY - mStartDragPointY) > 2) {
                    if ((rawMoveY - mRawDragStartY) > 0) {
                        mDirection = 1; // 向下移动
                    } else {
                        mDirection = -1; // 向上移动
                    }
                    updateDragImage();
                }
            }
            return true;
            case MotionEvent.ACTION_CANCEL:
            // Release commits the drag through endDrag and clears mIsDrag.
            case MotionEvent.ACTION_UP:
                logMessage("ACTION_UP........" + mDragItemView);
                if (mDragItemView == null) {
                    return true;
                }
                endDrag();
                mIsDrag = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * 准备拖动，构建拖动视图
     *
     * @param bm 拖动的图标
     * @param x
     * @param y
     */
    private void showDragImage(Bitmap bm, int x, int y) {
        logMessage("bitmap " + bm);
        // Window position is the raw point minus the finger offsets, and Y also minus the status
        // bar. Example: raw (500, 900), offsets (40, 60), status bar 72 gives (460, 768).
        mWindowParams = new WindowManager.LayoutParams();
        mWindowParams.format = PixelFormat.TRANSLUCENT;
        mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
        mWindowParams.x = x - mOffsetX;
        mWindowParams.y = y - mOffsetY - statusBarHeight;
        mWindowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mWindowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Not focusable or touchable, so touch events keep reaching the grid beneath the floating
        // image.
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mDragImageView = new ImageView(getContext());
        mDragImageView.setImageBitmap(bm);

        final WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams();
        windowLayoutParams.gravity = Gravity.CENTER;
        mDragImageView.setLayoutParams(windowLayoutParams);

        // The image view lives in the window manager, not in the grid, so it can move over any
        // part of the screen.
        mWindowManager.addView(mDragImageView, mWindowParams);
    }

    private void removeDragImage() {
        logMessage("removeDragImage  mDragImageView : " + mDragImageView);
        // The null check makes repeated calls do nothing after the first.
        if (mDragImageView != null) {
            mWindowManager.removeView(mDragImageView);
            mDragImageView = null;
        }
    }

    private void updateDragImage() {
        // Same formula as showDragImage, now with the latest raw move point.
        mWindowParams.x = rawMoveX - mOffsetX;
        mWindowParams.y = rawMoveY - mOffsetY - statusBarHeight;
        mWindowManager.updateViewLayout(mDragImageView, mWindowParams);
        // At most one swap animation runs at a time; later moves wait until mIsAnimating clears.
        if (!mIsAnimating) {
            animateSwap(moveX, moveY);
        }

        // Posted on every move; the runnable then repeats itself only while the finger stays past
        // a border.
        mainHandler.post(mScrollRunnable);
    }


    /**
     * 根据手指所在位置，让拖拽项与途经的item执行移动动画并交换位置
     *
     * @param startPointX 手指当前的X轴位置
     * @param startPointY 手指当前的Y轴位置
     */
    private void animateSwap(int startPointX, int startPointY) {
        int positionId = pointToPosition(startPointX, startPointY);
        // No-op when the finger is over the current cell, a gap, or a position outside the list.
        if (positionId == mDragPosition || positionId == -1 || !isValidPosition(positionId)) {
            return;
        }
        // Captured so the listeners use the start position even after mDragPosition is updated.
        final int mOriginalPosition = mDragPosition;
        mTempPosition = positionId;
        // 被交换位置的View
        final View dragSwapView = getChildAt(mTempPosition - getFirstVisiblePosition());
        // 拖拽物品原来位置的View
        final View dragPositionView = getChildAt(mOriginalPosition - getFirstVisiblePosition());
        // Number of cells between the dragged item and the target; positive when moving forward in
        // the list.
        int effectCount = mTempPosition - mOriginalPosition;
        logMessage("effectCount:" + effectCount);
        if (effectCount == 0) {
            return;
        }
        mIsAnimating = true;
        float bx = 1f;
        float by = 0f;
        // Each cell from the neighbour up to the target slides one step toward the origin.
        // Example, 4 columns, origin 1, target 5: cells 2 and 3 slide left; cell 4 starts a new
        // row, so it moves (2, -1) and the dragged item's own move becomes (0, 1); cell 5 slides
        // left.
        for (int i = 1; i <= Math.abs(effectCount); i++) {
            int offset;
            float toXType;
            float toYType;
            if (effectCount > 0) {
                /*正向*/
                offset = i;
                int position = mOriginalPosition + i;
                // Slide left when the cell is in the origin's row or not at the start of a row;
                // otherwise it wraps to the row above.
                if (position / mNumColumns == mOriginalPosition / mNumColumns || position % mNumColumns != 0) {
                    /*同行，向前移动一格*/
                    toXType = -1;
                    toYType = 0;
                } else {
                    /*换行，移动到上一行末尾*/
                    toXType = 2;
                    toYType = -1;
                    bx = 0;
                    by = 1;
                }

                // A forward move of exactly two cells gives the dragged item (-1, 1): one row down
                // and one cell left.
                if (i == 2 && effectCount == i) {
                    bx = -1;
                    by = 1;
                }
            } else {
                /*反向*/
                offset = -i;
                int position = mOriginalPosition + offset;
                boolean sameRow = mOriginalPosition / mNumColumns == position / mNumColumns;
                // Going backward, a cell in the last column of an earlier row wraps down to the
                // next row's start, and the dragged item moves up.
                if (!sameRow && (position + 1) % mNumColumns == 0) {
                    /*换行，移动到下一行开头*/
                    toXType = -2;
                    toYType = 1;
                    bx = 0;
                    by = -1;
                } else if (by != 0) {
                    toXType = 1;
                    toYType = 0;
                } else {
                    toXType = 1;
                    toYType = 0;
                    bx = -1;
                    by = 0;
                }
                // A backward move of exactly two cells gives the dragged item (1, -1).
                if (offset == -2 && effectCount == offset) {
                    bx = 1;
                    by = -1;
                }
            }
            int position = offset + mOriginalPosition;
            final ViewGroup moveView = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
            final ViewGroup firstView = (ViewGroup) getChildAt(mOriginalPosition - getFirstVisiblePosition());
            Animation animation = createTranslateAnimation(toXType, toYType);
            moveView.startAnimation(animation);
            // Only the target's animation is tagged and carries the dragged item's own animation.
            if (position == mTempPosition) {
                mAnimationTag = moveView.getAnimation().toString();
                mUDAnimation = createTranslateAnimation(bx, by);
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mIsAnimating = true;
                    // When the tagged animation starts, the dragged item's animation starts with
                    // this same listener, so its events also pass through these checks.
                    if (animation.toString().equalsIgnoreCase(mAnimationTag) && mUDAnimation != null) {
                        mUDAnimation.setAnimationListener(this);
                        firstView.startAnimation(mUDAnimation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    /*清除动画效果*/
                    moveView.clearAnimation();
                    // Only the end of the tagged animation commits the data swap. Fill-after
                    // offsets are cleared together with the rebind, so each item's content lands
                    // in its new cell.
                    if (animation.toString().equalsIgnoreCase(mAnimationTag)) {
                        firstView.clearAnimation();

                        logMessage("tempPosition  " + mTempPosition + "  mDragPosition  " + mOriginalPosition);
                        // Moves the dragged entry from the start position to the target in the
                        // shared list.
                        mCustomAdapter.swapItems(mTempPosition, mOriginalPosition);
                        // Later swaps start from the new slot.
                        mDragPosition = mTempPosition;
                        mIsAnimating = false;
                        dragPositionView.setVisibility(View.VISIBLE);
                        dragPositionView.setAlpha(1f);
                        // After the finger has been lifted, the target cell stays fully opaque.
                        if (!dropped) {
                            dragSwapView.setAlpha(0.3f);
                        }

                        for (int i = 0; i < getChildCount(); i++) {
                            View childAt = getChildAt(i);
                            if (childAt != null) {
                                // 清除动画
                                childAt.clearAnimation();
                            }
                        }
                        mCustomAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Deltas are in multiples of the view's own size, so 1 is one cell since cells are equal
     * squares. Fill-after holds the end position until clearAnimation.
     */
    public Animation createTranslateAnimation(float toXDelta, float toYDelta) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, toYDelta);
        animation.setFillAfter(true);
        animation.setDuration(300);
        return animation;
    }

    /**
     * Reads the outer list directly, so getCount requires setList to have set a list.
     */
    public class GridAppAdapter extends BaseAppAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /*每一个item的绘制*/
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final GridItemHolders.ItemHolder holder;
            // A recycled view is reused only if its tag is an ItemHolder; otherwise a new cell is
            // inflated.
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof GridItemHolders.ItemHolder)) {
                convertView = DisplayUtil.inflate(context, R.layout.item_use_icon);
                convertView.setBackgroundResource(R.drawable.dr_leftmenu_item);
                holder = new GridItemHolders.ItemHolder();
                holder.rootLayout = convertView.findViewById(R.id.root_relative);
                int columns = ColumnUtil.INSTANCE.getColumnCount();
                // Square cells: 1080 px width with 4 columns gives 270 x 270.
                holder.rootLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / columns, screenWidth / columns));
                holder.appIcon = convertView.findViewById(R.id.item_app_icon);
                holder.frontIcon = convertView.findViewById(R.id.item_front);
                holder.frontIcon.setImageResource(R.drawable.icon_front);
                holder.appName = convertView.findViewById(R.id.item_app_name);
                holder.appName.setTextColor(DisplayUtil.getColor(context, R.color.text_color_app));
                holder.hintPoint = convertView.findViewById(R.id.hint_point);
                holder.deleteIcon = convertView.findViewById(R.id.delete_item);
                holder.editIcon = convertView.findViewById(R.id.edit_item);
                holder.signIcon = convertView.findViewById(R.id.iv_sign);
                holder.maskLayout = convertView.findViewById(R.id.rl_item_mask);
                convertView.setTag(holder);
            } else {
                /*缓存中获取*/
                holder = (GridItemHolders.ItemHolder) convertView.getTag();
            }

            final AppInfo appInfo = (AppInfo) getItem(position);
            holder.preToList = appInfo.isPreToList();
            // Clears any leftover fill-after translation from a swap animation on a recycled view.
            convertView.clearAnimation();
            // Overwrites the grid-wide uid, so it ends up holding the uid of the last item bound.
            // Touch handling and refresh both read that value.
            uid = appInfo.getUid();
            final ImageView mHint_point = holder.editIcon;
            // The edit marker shows on items whose uid equals the edit uid.
            if (EditState.getEditUid() == uid) {
                mHint_point.setImageResource(R.drawable.edit_icon_position_hint);
                mHint_point.setVisibility(VISIBLE);
            } else {
                mHint_point.setVisibility(GONE);
            }
            holder.appName.setText(appInfo.getAppName());
            AppIconLoader.load(context, appInfo, holder.appIcon);
            // A masked item shows the overlay and ignores long presses.
            final boolean masked = AppStateChecker.INSTANCE.isMasked(context, appInfo.getAppPackageName());
            if (masked) {
                holder.maskLayout.setVisibility(View.VISIBLE);
            } else {
                holder.maskLayout.setVisibility(View.GONE);
            }
            final GridItemHolders.ItemHolder finalHolder = holder;
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handleClick()) {
                        AppLauncher.launch(context, appInfo);
                    }
                }

                private boolean handleClick() {
                    // An arm64 item on an unsupported device does nothing on tap.
                    if (appInfo.isArm64() && !Arm64Checker.isSupported(context)) {
                        return false;
                    }

                    // A pre-to-list item sends a download-list broadcast within this package,
                    // clears its own flag, and sets pendingRefresh so the next draw shows the hint
                    // on the last cell.
                    if (finalHolder.preToList) {
                        LoadingHelper.getInstance().dismiss();
                        appInfo.setPreToList(false);
                        Intent downloadListIntent = new Intent(context.getPackageName() + ".action.dlist");
                        downloadListIntent.putExtra("type", IntentTypes.TYPE_DLIST);
                        downloadListIntent.putExtra("user", appInfo.getUid());
                        downloadListIntent.putExtra("pkg", appInfo.getAppPackageName());
                        downloadListIntent.putExtra("apkPath", appInfo.getPath());
                        downloadListIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(downloadListIntent);
                        pendingRefresh = true;
                        return false;
                    }

                    // Launching is allowed only when no animation or transition is running and no
                    // grid is in edit mode.
                    if (!EditState.isAnimating() && !EditState.isTransitioning() && EditState.getEditUid() == -1) {
                        {
                            Map<String, Object> params = new HashMap<>();
                            params.put("package_name", appInfo.getAppPackageName());
                            params.put("add_space", appInfo.getUid());
                            StatisticsUtil.onEvent(context, "click_launch_clone_app", params);
                        }
                        // If checkLaunch refuses, the tap stops there; its callback removes the
                        // item and refreshes when it reports the item as deleted.
                        if (!AddCloneHelper.getInstance().checkLaunch(context, appInfo, isDeleted -> {
                            if (isDeleted) {
                                list.remove(appInfo);
                                GridAppAdapter.this.refresh();
                            }
                        })) {
                            return false;
                        }
                        // For non-VIP users: trial used up clears the free-start flag and opens
                        // payment. Otherwise the flag, which defaults to true, allows the launch,
                        // and a false flag opens payment.
                        if (!VipManager.isVip(context)) {
                            if (FreeTrialHelper.INSTANCE.isTrialUsedUp()) {
                                PrefsHelper.putBoolean(context, "pay_config", "one_time_free_start", false);
                                // Requires context to be a MainActivity.
                                VipPayLauncher.launch((MainActivity) context);
                                return false;
                            } else if (PrefsHelper.getBoolean(context, "pay_config", "one_time_free_start", true)) {
                                return true;
                            } else {
                                VipPayLauncher.launch((MainActivity) context);
                                return false;
                            }
                        }
                        return true;
                    }
                    ToastUtil.show(context, R.string.toast_adv_animation);
                    return false;
                }
            });
            convertView.setOnLongClickListener(view -> {
                // Long presses are always consumed, so no further long-click handling runs for a
                // cell.
                if (masked) {
                    return true;
                }
                if (EditState.isAnimating() || EditState.isTransitioning() || EditState.getEditUid() != -1) {
                    ToastUtil.show(context, R.string.toast_adv_animation);
                    return true;
                }
                // Outside edit mode the press goes to the helper, with this adapter as the target
                // for edit, reset and refresh callbacks.
                dragHelper.onItemLongClick(context, view, position, appInfo, this);
                return true;
            });
            // The background is reset on every bind, so a recycled cell loses the pre-to-list
            // colour unless the item still has the flag.
            convertView.setBackgroundResource(R.drawable.dr_leftmenu_item);
            if (finalHolder.preToList) {
                finalHolder.frontIcon.setVisibility(View.GONE);
                convertView.setBackgroundColor(DisplayUtil.getColor(context, R.color.app_main_press_multiple));
            }
            return convertView;
        }

        @Override
        public void editItem(AppInfo appInfo) {
            // Editing goes through ListEditHelper with this adapter and the list from getList.
            ListEditHelper.editItem(context, this, getList(), appInfo);
        }

        @Override
        public void resetList(List<AppInfo> list) {
            // Empty or null input is ignored; otherwise setList replaces the shared list and the
            // grid gets a new adapter.
            if (list == null || list.isEmpty()) {
                return;
            }
            setList(list);
            CustomGridView.this.initAdapter();
        }

        /**
         * 交换图标的数据排列顺序，把position处的数据移动到tempPosition处
         */
        public void swapItems(int tempPosition, int position) {
            // Moves the entry rather than exchanging two. [A,B,C,D,E] with position 1, temp 3:
            // insert B at 4, remove 1, giving [A,C,D,B,E]. With position 3, temp 1: insert D at 1,
            // remove 4, giving [A,D,B,C,E].
            if (list != null) {
                /*临时替换数据源*/
                AppInfo tempData = list.get(position);
                // Inserting after the original leaves its index unchanged; inserting before shifts
                // it by one, hence position + 1 in the other branch.
                if (position < tempPosition) {
                    list.add(tempPosition + 1, tempData);
                    list.remove(position);
                } else {
                    list.add(tempPosition, tempData);
                    list.remove(position + 1);
                }
            }
        }

        @Override
        public void refresh() {
            // The listener receives the grid-wide uid, which is the uid of the last item bound.
            notifyDataSetChanged();
            if (onListChangeListener != null) {
                onListChangeListener.onListChanged(uid);
            }
        }
    }

    private void endDrag() {
        // mTempPosition is updated when a swap starts, so release commits the last target even if
        // its animation has not finished.
        View dropView = getChildAt(mTempPosition - getFirstVisiblePosition());
        if (dropView != null) {
            dropView.setVisibility(View.VISIBLE);
            dropView.setAlpha(1f);
            // Stops a pending swap animation from dimming this cell after release.
            dropped = true;
        }

        removeDragImage();
        logMessage("tempPosition " + mTempPosition + " mDragPosition " + mDragPosition + "  mFirstPosition " + mFirstPosition + " uid: " + uid);
        // Nothing is persisted when the item ends where it started or at an invalid position.
        if (mTempPosition == mFirstPosition || mTempPosition == -1 || !isValidPosition(mTempPosition)) {
            mDragItemView = null;
            return;
        }
        // Records the move from the position where the drag began to the final position, for this
        // grid's uid.
        InitialData.getInstance(context).moveApp(mFirstPosition, mTempPosition, uid);
        mDragItemView = null;
    }


    /**
     * 校验GridView 对应下标 合理性
     *
     */
    private boolean isValidPosition(int position) {
        // Valid only for 0 to size - 1, and only once both the list and the adapter exist.
        if (list == null || mCustomAdapter == null) {
            return false;
        }
        int check = 0;
        if (position >= 0) {
            check++;
        }
        if (position <= list.size() - 1) {
            check++;
        }
        if (check == 2) {
            logMessage("check  " + check);
            return true;
        }
        return false;
    }

    private void logMessage(String msg) {
        Log.d("MyGridView", " MSG:  " + msg);
    }

    /**
     * Runs one second after the down unless cancelled. The start, current and target positions all
     * begin at the down position, so an immediate release changes nothing.
     */
    private final Runnable LongClickRunnable = new Runnable() { // 长按触发
        @Override
        public void run() {
            mIsDrag = true;
            dropped = false;
            mDragPosition = mDownPosition;
            mFirstPosition = mDragPosition;
            mTempPosition = mDragPosition;

            /*震动开始*/
            vibrator.vibrate(50);
            // The drag flags are already set if this returns early; with no floating image,
            // onTouchEvent keeps using normal handling.
            if (mDragItemView == null || mDragBitmap == null) {
                return;
            }
            mDragItemView.setVisibility(View.VISIBLE);
            // The original cell stays in place but dimmed while its floating copy follows the
            // finger.
            mDragItemView.setAlpha(0.3f);
            showDragImage(mDragBitmap, realTouchX, realTouchY);
        }
    };


    /**
     * 拖拽到上下边界时自动滚动主容器
     */
    private final Runnable mScrollRunnable = new Runnable() {
        // While the finger is past a border and moving toward it, this scrolls 50 px and reposts
        // itself every 50 ms, about 1000 px per second; otherwise it stops.
        @Override
        public void run() {
            logMessage("moveRawY " + rawMoveY
                    + "  mUpScrollBorder " + mUpScrollBorder +
                    "  mDownScrollBorder " + mDownScrollBorder + "  orientation  " + mDirection);
            int dy = 0;
            if (rawMoveY < mUpScrollBorder && mDirection == -1) {
                dy = -50;
                mainHandler.removeCallbacks(mScrollRunnable);
                mainHandler.postDelayed(mScrollRunnable, 50);
            } else if (rawMoveY > mDownScrollBorder && mDirection == 1) {
                dy = 50;
                mainHandler.removeCallbacks(mScrollRunnable);
                mainHandler.postDelayed(mScrollRunnable, 50);
            } else {
                mainHandler.removeCallbacks(mScrollRunnable);
            }

            if (mScrollView != null) {
                mScrollView.scrollBy(0, dy);
                if (!mIsAnimating) {
                    // The content moved under a still finger, so the swap target is checked again.
                    animateSwap(moveX, moveY);
                }
            }
        }
    };
}
