/*
 * Builds the full-screen story screen in code. It has a top bar with a topic toggle, a counter and
 * a menu, an optional strip of topic chips, and a headline and summary whose font sizes shrink to
 * fit. Below them sit the action buttons and previous/next controls around a progress bar. The
 * host pushes data in through setTopics and show, and hears back through the on… callbacks.
 * onMeasure computes every child rectangle from fractions of the screen into frames, and onLayout
 * only replays those rectangles, while horizontal swipes anywhere are turned into next or
 * previous.
 */
package app.elvotor.pixelnews

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class NewsLayout(context: Context) : FrameLayout(context) {
    /**
     * Host-supplied callbacks; each defaults to doing nothing, so a control that is not wired
     * stays silent.
     */
    var onPrevious = {}; var onNext = {}; var onFavorite = {}; var onOpen = {}; var onMenu = {}; var onPauseToggle = {}
    var onTopicsChanged: (Set<String>) -> Unit = {}
    var topicsExpanded = false; private set
    private var topicList: List<Topic> = emptyList(); private var selection: Set<String> = emptySet()
    private var textScale = 1f; private var touchX = 0f; private var touchY = 0f
    /**
     * Toggling flips chip visibility and requests layout, because measureContent reserves space
     * for the chip strip only while topicsExpanded is true and pushes the story down by it.
     */
    private val topicButton = text("TOPICS ⌄", false).apply { contentDescription = "Choose topics"; isClickable = true; isFocusable = true; setOnClickListener { topicsExpanded = !topicsExpanded; chips.visibility = if (topicsExpanded) VISIBLE else GONE; requestLayout() } }
    private val counter = text("00 / 00", false).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    val menuButton = button("menu", "Menu") { onMenu() }
    private val headline = text("", true); private val summary = text("", false)
    private val favorite = button("heart", "Add to favorites") { onFavorite() }
    private val open = button("open", "Open source in browser") { onOpen() }
    private val previous = button("previous", "Previous story") { onPrevious() }; private val next = button("next", "Next story") { onNext() }
    val progress = ReadingProgress(context).apply { setOnClickListener { onPauseToggle() }; contentDescription = "Pause automatic advance" }
    private val chipRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private val chips = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; visibility = GONE; addView(chipRow) }
    /**
     * Rectangles filled by place during onMeasure and applied in onLayout; the linked map keeps
     * them in placement order.
     */
    private val frames = linkedMapOf<View, Rect>()
    init {
        setBackgroundColor(Color.BLACK)
        listOf(topicButton,counter,menuButton,chips,headline,summary,favorite,open,previous,progress,next).forEach(::addView)
    }
    private fun text(value: String, serif: Boolean) = TextView(context).apply {
        text = value; setTextColor(Color.WHITE); includeFontPadding = false
        typeface = if (serif) Typeface.create("serif", Typeface.BOLD) else Typeface.create("sans-serif", Typeface.NORMAL)
        // The 1.03 multiplier and disabled hyphenation mirror the StaticLayout settings in fit, so
        // the height fit predicts matches what the TextView draws; change both together.
        setLineSpacing(0f, 1.03f); if (serif) hyphenationFrequency = android.text.Layout.HYPHENATION_FREQUENCY_NONE
    }
    private fun button(icon: String, label: String, action: () -> Unit) = ImageButton(context).apply {
        contentDescription = label; setImageDrawable(Symbol(icon)); setBackgroundColor(Color.TRANSPARENT); setPadding(dp(3), dp(3), dp(3), dp(3))
        isFocusable = true; setOnClickListener { action() }
    }
    fun setTopics(topics: List<Topic>, selected: Set<String>) {
        // Skips the rebuild when the same topics and selection arrive and chips already exist;
        // otherwise every chip is recreated.
        if (topicList == topics && selection == selected && chipRow.childCount > 0) return; topicList = topics; selection = selected; chipRow.removeAllViews()
        val chipHeight = dp(42)
        listOf(Topic("all", "All")).plus(topics).forEach { topic ->
            val checked = if (topic.id == "all") selected.isEmpty() else selected.contains(topic.id)
            TextView(context).apply {
                text = topic.name + if (checked && topic.id != "all") " ✓" else ""
                setTextColor(if (checked) Color.BLACK else Color.WHITE); textSize = 13f; gravity = Gravity.CENTER
                setPadding(dp(13), dp(7), dp(13), dp(7)); minHeight = chipHeight; isClickable = true; isFocusable = true
                contentDescription = topic.name + if (checked) ", selected" else ", not selected"
                background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = dp(30).toFloat(); setColor(if (checked) Color.WHITE else Color.BLACK); setStroke(dp(1), Color.LTGRAY) }
                setOnClickListener {
                    // Tapping "all" clears the set; any other chip is added, or removed when add
                    // reports it was already present. The chips themselves change only when
                    // setTopics is called again with the new set.
                    val updated = selection.toMutableSet(); if (topic.id == "all") updated.clear() else if (!updated.add(topic.id)) updated.remove(topic.id)
                    onTopicsChanged(updated)
                }
                chipRow.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) })
            }
        }
    }
    /**
     * A null item shows placeholder text and dims and disables favorite and open; previous and
     * next need at least two stories. The scale is only stored and takes effect in the next
     * measure pass.
     */
    fun show(item: NewsItem?, index: Int, count: Int, saved: Boolean, scale: Float, auto: Boolean) {
        headline.text = item?.headline ?: "A little quiet here."; summary.text = item?.summary ?: "Choose more topics, or refresh from the menu. Your saved news stays available offline."
        // index is zero-based, so index 0 of count 5 reads "01 / 05".
        counter.text = if (count == 0) "00 / 00" else "%02d / %02d".format(index + 1, count); favorite.setImageDrawable(Symbol(if (saved) "heart-filled" else "heart"))
        favorite.contentDescription = if (saved) "Remove from favorites" else "Add to favorites"; favorite.isEnabled = item != null; open.isEnabled = item != null; previous.isEnabled = count > 1; next.isEnabled = count > 1
        favorite.alpha = if (item == null) .3f else 1f; open.alpha = favorite.alpha; textScale = scale
        progress.contentDescription = if (auto) "Pause automatic advance" else "Resume automatic advance"; requestLayout()
    }
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Measures the child at exactly w by h, at least 1px each, and records its frame for onLayout.
     */
    private fun place(view: View,x:Int,y:Int,w:Int,h:Int){view.measure(MeasureSpec.makeMeasureSpec(w.coerceAtLeast(1),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h.coerceAtLeast(1),MeasureSpec.EXACTLY));frames[view]=Rect(x,y,x+w,y+h)}
    // Shrinks the text in 1px steps until it fits maxHeight or reaches the smallest size; returns the resulting height.
    private fun fit(view: TextView,max:Int,maxHeight:Int,large:Float,small:Float):Int{var size=large;while(true){view.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);val l=StaticLayout.Builder.obtain(view.text,0,view.text.length,view.paint,max).setIncludePad(false).setLineSpacing(0f,1.03f).setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY).setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE).build();if(l.height<=maxHeight||size<=small)return l.height;size=maxOf(small,size-1f)}}
    /**
     * Takes whatever size the parent offers and rebuilds frames from scratch on each pass.
     */
    override fun onMeasure(widthMeasureSpec:Int,heightMeasureSpec:Int){setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),MeasureSpec.getSize(heightMeasureSpec));frames.clear();measureContent(measuredWidth,measuredHeight)}
    override fun onLayout(changed:Boolean,l:Int,t:Int,r:Int,b:Int){frames.forEach{(v,f)->v.layout(f.left,f.top,f.right,f.bottom)}}
    /**
     * All sizes scale with the screen. On 1080×2340 at density 2.625: margin 51, content 978,
     * button max(126, 102) capped at 327 gives 126, top 152, controlH max(110, 152) = 152.
     */
    private fun measureContent(w:Int,h:Int){if(w==0||h==0)return;val margin=(w*.048f).toInt();val content=w-margin*2;val button=max(dp(48),(minOf(w,h)*.095f).toInt()).coerceAtMost((h*.14f).toInt());val top=(h*.065f).toInt();val controlH=max(dp(42),(h*.065f).toInt())
        topicButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,w*.026f);topicButton.letterSpacing=.19f
        topicButton.gravity=Gravity.CENTER_VERTICAL;counter.setTextSize(TypedValue.COMPLEX_UNIT_PX,w*.027f)
        place(topicButton,margin,top,(w*.52f).toInt(),controlH);place(menuButton,w-margin-button,top,button,controlH);place(counter,(w*.65f).toInt(),top,w-margin-button-(w*.65f).toInt()-dp(8),controlH)
        // The story starts below the top bar or at 17% of height, whichever is lower: max(362,
        // 397) = 397 in the example.
        var y=max(top+controlH+(h*.025f).toInt(),(h*.17f).toInt());if(topicsExpanded){place(chips,margin,y,content,dp(46));y+=dp(46)+(h*.025f).toInt()}
        // Space left above the bottom row after the action buttons and a 7% gap: 1942 - 397 - 126
        // - 163.8 gives 1255, never below 70px.
        val bottomControls=(h*.83f).toInt();val storySpace=(bottomControls-y-button-h*.07f).toInt().coerceAtLeast(70)
        // The headline gets 60% of that space, starting at 8.3% of width times the user scale and
        // shrinking to 4%: 89.6px down to 43.2px at scale 1.
        val headlineHeight=fit(headline,content,(storySpace*.60f).toInt(),w*.083f*textScale,w*.040f)
        place(headline,margin,y,content,headlineHeight+4);y+=headlineHeight+(h*.045f).toInt()
        val summaryHeight=fit(summary,content,(storySpace*.37f).toInt(),w*.034f*textScale,w*.023f)
        place(summary,margin,y,content,summaryHeight+4);y+=summaryHeight+(h*.065f).toInt()
        // Keeps the action row at least 3% of height above the bottom controls even when the text
        // runs long.
        y=min(y,bottomControls-button-(h*.03f).toInt())
        place(favorite,margin,y,button,button);place(open,margin+button+(w*.022f).toInt(),y,button,button)
        // The bottom row sits at a fixed 83% of height; progress spans 23% to 76% of width,
        // between the two arrows.
        place(previous,(w*.140f).toInt(),bottomControls,button,button);place(next,(w*.800f).toInt(),bottomControls,button,button)
        val x0=(w*.23f).toInt();val x1=(w*.76f).toInt();place(progress,x0,bottomControls,x1-x0,button)}
    // Takes over mostly horizontal drags of more than 60dp as swipes, unless the topic chips are open.
    override fun onInterceptTouchEvent(event:MotionEvent):Boolean{if(event.actionMasked==MotionEvent.ACTION_DOWN){touchX=event.x;touchY=event.y};return event.actionMasked==MotionEvent.ACTION_MOVE&&!topicsExpanded&&abs(event.x-touchX)>dp(60)&&abs(event.x-touchX)>abs(event.y-touchY)*1.5f}
    /**
     * touchX comes from the ACTION_DOWN seen in onInterceptTouchEvent. A release more than 60dp to
     * the left goes to the next story and one to the right to the previous; a shorter move counts
     * as a click. Returning true keeps the rest of the gesture coming here.
     */
    override fun onTouchEvent(event:MotionEvent):Boolean{if(event.actionMasked==MotionEvent.ACTION_UP){val dx=event.x-touchX;if(abs(dx)>dp(60))if(dx<0)onNext() else onPrevious()else performClick()};return true}
    /**
     * Always reports the click as handled.
     */
    override fun performClick(): Boolean { super.performClick(); return true }
}
