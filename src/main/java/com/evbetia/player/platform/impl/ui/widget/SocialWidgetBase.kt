/*
 * Lays out a social post from its children: the first child is the media, and later children
 * supply the user picture and the user name. On the first update that has children, it picks these
 * out and sets the media image's alignment. It then rebuilds the label's native TextView inside a
 * new FrameLayout, measuring the first line and then the full text to size the frame and lift the
 * text to its glyph top. updateLayout runs after the base layout and stacks the label frame and
 * the user picture, using margins when the picture is on top and translation otherwise.
 */
package com.evbetia.player.platform.impl.ui.widget

import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.evbetia.player.model.ModelUpdateInfo
import com.evbetia.player.model.widget.TextWidgetModel
import com.evbetia.player.model.widget.base.SocialWidgetModelBase
import com.evbetia.player.model.widget.base.WebImage
import com.evbetia.player.platform.PlatformImpl
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge
import com.evbetia.player.ui.view.IContainerView
import com.evbetia.player.ui.view.ScaleAlignment
import com.evbetia.player.ui.widget.IWidget
import com.evbetia.player.ui.widget.TextWidget
import com.evbetia.player.ui.widget.WebImageWidget
import com.evbetia.player.ui.widget.base.ContainerWidget
import com.evbetia.player.ui.widget.base.WidgetBase

abstract class SocialWidgetBase<T : SocialWidgetModelBase<T>> : ContainerWidget<T>() {

    var mediaWidget: WidgetBase<*>? = null
    var userpic: WebImageWidget? = null
    var userLabel: TextWidget? = null

    var labelFrame:FrameLayout? = null
    var labelView:TextView? = null

    override fun updateItemView(udpateInfo: ModelUpdateInfo<out T>?) {
        super.updateItemView(udpateInfo)

        // Runs only once, when mediaWidget is still unset and children exist. If there is more
        // than one image or text child, the last one of each kind wins. With exactly one child the
        // range 1..0 is empty.
        if (mediaWidget == null && children.size >= 1) {
            mediaWidget = children[0] as WidgetBase<*>

            for (i in 1 .. children.size -1) {
                val widget = children[i] as IWidget

                if (widget is WebImageWidget) {
                    this.userpic = widget
                }


                if (widget is TextWidget) {
                    this.userLabel = widget
                }
            }

           setupScale()

            // labelFrame is created only here, in the same step that needs a userLabel;
            // updateLayout reads labelFrame only when userLabel is set.
            userLabel?.let { label ->
                labelView = PlatformImpl.convertView(label.textView) as TextView

                // remove old structure
                label.textView.removeFromParent()
                label.view.removeFromParent()

                val ctx = labelView!!.context

                labelFrame = FrameLayout(ctx)
                labelFrame!!.id = 102

                val fLayout =
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )

                // The frame is indented by the label model's left position.
                fLayout.setMargins(
                    (label.getModel() as TextWidgetModel).intLeft(),
                    0, 0, 0
                )

                labelFrame!!.layoutParams = fLayout
                labelFrame!!.setPadding(0, 0, 0, 0)

                val fwidth: Int = model.intWidth()
                // During measuring, the text view takes the container model's width; after
                // measuring, its params are swapped for wrap-content ones.
                val lLayout =
                    FrameLayout.LayoutParams(fwidth, ViewGroup.LayoutParams.WRAP_CONTENT)

                lLayout.setMargins(0, 0, 0, 0)

                labelView!!.includeFontPadding = false
                labelView!!.layoutParams = lLayout
                labelView!!.setLineSpacing(0.0f, 1.0f)
                labelView!!.setPadding(0, 0, 0, 0)
                labelView!!.gravity = Gravity.TOP

                labelFrame!!.addView(labelView)

                val sourceText = labelView!!.text.toString()

                val len = sourceText.length
                var st = 0
                var start = 0
                var end = len - 1

                // Trims every char up to ' ' from both ends. st switches from scanning the front
                // to scanning the back once a visible char is found. For example, "  Hi\n there "
                // becomes "Hi\n there", and all-blank text gives start > end and an empty string.
                while (start <= end) {
                    val ch = sourceText[if (st == 0) start else end]
                    val isTrimChar = ch <= ' '
                    if (st == 0) {
                        if (!isTrimChar) st = 1 else start++
                    } else {
                        if (!isTrimChar) break
                        end--
                    }
                }
                val trimmed = sourceText.subSequence(start, end + 1).toString()

                // Char code 10 is the line feed.
                val lineFeed = 10
                val lineBreakIndex = trimmed.indexOf(lineFeed.toChar())
                var firstLineText: String = trimmed
                // full multi-line text, only kept when there is more than one line
                var fullText: String? = null
                // Index 0 cannot occur, because a leading line feed is removed by the trim.
                if (lineBreakIndex > 0) {
                    firstLineText = trimmed.substring(0, lineBreakIndex)
                    fullText = trimmed
                }

                val paint = labelView!!.paint
                val textBounds = Rect()
                // Height of the first line's glyph bounds, which is tighter than the measured line
                // box.
                paint.getTextBounds(firstLineText, 0, firstLineText.length, textBounds)
                val firstLineBaseHeight = textBounds.height()

                // Shown as a single line so the first measurement gives the height of one line.
                labelView!!.isSingleLine = true
                labelView!!.text = firstLineText
                val labelModel:TextWidgetModel = label.getModel() as TextWidgetModel

                // The width is capped at the label model's width, and the height is unbounded.
                var wspec =
                    View.MeasureSpec.makeMeasureSpec(labelModel.intWidth(), View.MeasureSpec.AT_MOST)
                var hspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                labelFrame!!.measure(wspec, hspec)

                var labelHeight = labelFrame!!.measuredHeight
                // Usually negative and pulls the text up. For example, glyph bounds of 20 and a
                // measured height of 28 give a top margin of -8.
                val margin = (firstLineBaseHeight - labelHeight)

                // With multi-line text, the frame is measured again so labelHeight covers every
                // line, while margin still comes from the first line.
                fullText?.let {
                    labelView!!.isSingleLine = false
                    labelView!!.text = it
                    wspec = View.MeasureSpec.makeMeasureSpec(
                        labelModel.intWidth(),
                        View.MeasureSpec.AT_MOST
                    )
                    hspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

                    labelFrame!!.measure(wspec, hspec)
                    labelHeight = labelFrame!!.measuredHeight
                }

                val offset = 6

                fLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT
                // The frame is 6 px taller than the measured text. For example, a text height of
                // 28 makes it 34.
                fLayout.height = labelHeight + offset
                val mLayout =
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                mLayout.setMargins(0,margin,0,0)

                labelView!!.layoutParams = mLayout
                labelFrame!!.layoutParams = fLayout

                // The rebuilt frame is added to this container's presenter view, wrapped in a
                // bridge.
                presenterView.addView(ContainerViewBridge(labelFrame!!))
            }
        }
    }

    fun setupScale() {
        // Only an image media child is aligned: toward the end when the user picture is on the
        // left, toward the start when it is on the right, and centred when no picture is shown.
        if (mediaWidget is WebImageWidget) {
            val widget = (mediaWidget as WebImageWidget)
            widget.setKeepAspectRatio(true)
            if (model.layout.showUserPic) {
                if (model.layout.isUserPicLeft) {
                    widget.scaleType = ScaleAlignment.FIT_END
                } else {
                    widget.scaleType = ScaleAlignment.FIT_START
                }
            } else {
                widget.scaleType = ScaleAlignment.FIT_CENTER
            }
        }
    }

    override fun updateLayout(reset: Boolean): Boolean {
        val result = super.updateLayout(reset)
        val socialLayout = model.layout

        setupScale()

        // Needs both a user picture and a label; otherwise only the base layout and scaling apply.
        userpic?.let {userpic ->
            val userLabel = userLabel

            if (userLabel != null) {
                val userpicView = (userpic.view as ViewBridge).view
                if (socialLayout.isUserPicTop) {
                    val frameLp = labelFrame!!.layoutParams as FrameLayout.LayoutParams
                    // The label frame takes the picture's top, and the picture moves below the
                    // frame. For example, a top of 10 and a frame height of 34 put the picture's
                    // top margin at 44.
                    frameLp.topMargin = (userpic.model as WebImage).intTop()
                    labelFrame!!.layoutParams = frameLp
                    userpicView.translationY = 0F
                    (userpicView.layoutParams as FrameLayout.LayoutParams).let { lp ->
                        userpicView.layoutParams =
                            FrameLayout.LayoutParams(lp.width, lp.height).apply {
                                topMargin = frameLp.topMargin + frameLp.height
                            }
                    }
                } else {
                    // When the picture is not on top, the frame is lifted by its own height above
                    // the picture's current translation.
                    labelFrame!!.translationY =
                        userpicView.translationY - labelFrame!!.layoutParams.height
                }
            }
        }
        return result
    }

    /**
     * Left empty, so whatever the base class does in initMargins is not run for this widget.
     */
    override fun initMargins(view: IContainerView?) {
    }

    override fun start() {
        super.start()
    }

    override fun stop() {
        super.stop()
    }
}
