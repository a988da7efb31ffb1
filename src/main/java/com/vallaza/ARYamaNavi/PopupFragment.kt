/*
 * Shows a popup panel inside a parent FrameLayout that the user resizes by dragging grabber
 * handles, and snaps it to size ratios supplied by subclasses. onViewCreated takes the first
 * PopupFragment in the parent fragment manager as the root, whose ratio and alignment overrides
 * are then used. It also places a transparent tap-to-dismiss view behind the popup, sets the start
 * position from the default ratios or saved state, and adds the grabbers. popupTouchListener,
 * attached to both grabbers, decides on an early move whether the gesture is horizontal or
 * vertical. It then resizes through applyWidth or applyHeight, which update every PopupFragment
 * view in the same manager from the shared companion posX and posY. On release, the recorded
 * velocity feeds animateSnap, which animates to the chosen ratio and leaves the result to
 * SnapWidthListener or SnapHeightListener.
 */
package com.vallaza.ARYamaNavi

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Outline
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Open so subclasses can override the ratio, alignment and default-size hooks; snapping, alignment
 * and grabber visibility read these hooks through rootFragment, not through the instance being
 * touched.
 */
open class PopupFragment : Fragment() {

    /**
     * 팝업이 닫힐 때(onDestroy) 호출되는 콜백 함수
     */
    var callback: (() -> Unit)? = null

    /**
     * posX and posY sit in the companion, so all PopupFragment instances share one position: the
     * gap, in pixels, between the parent's left or top edge and the popup's size, i.e. parent size
     * minus popup size.
     */
    companion object {
        /**
         * 팝업 위치값
         */
       var posX: Float = 0.0f
       var posY: Float = 0.0f
    }

    /**
     * 팝업 닫혔을 시 호출할 C++ 함수
     */
    private external fun popupClosedCpp()

    /**
     * Axis of the current gesture, true for horizontal (width) and false for vertical (height);
     * set each time the direction test runs and read again by animateSnap and the cancel branch.
     */
    private var swipeXF: Boolean = false

    /**
     * View Setting 값들
     */
    private var baseOriginX: Float = 0.0f
    private var baseOriginY: Float = 0.0f
    /**
     * Raw screen coordinates at touch-down; every drag delta is measured from here.
     */
    private var baseX: Float = 0.0f
    private var baseY: Float = 0.0f
    /**
     * Popup size at touch-down; drag targets are offset from these, animateSnap derives
     * currentRatio from them, and ACTION_CANCEL restores them.
     */
    private var baseSizeX: Int = 0
    private var baseSizeY: Int = 0
    /**
     * True from touch-down until the direction test reaches a decision; while it is set, each move
     * re-runs the test.
     */
    private var checkF: Boolean = false
    /**
     * True once the gesture is accepted as a resize; moves then resize the popup, and on ACTION_UP
     * it both triggers snapping and becomes the return value.
     */
    private var dragF: Boolean = false
    /**
     * Set after UP or CANCEL, so a MOVE that arrives without its own DOWN is rewritten into a DOWN
     * and captures fresh base values.
     */
    private var actionDownF: Boolean = false
    private lateinit var grabberH: View
    private lateinit var grabberV: View
    private lateinit var backgroundView: View
    /**
     * First PopupFragment in the parent fragment manager at onViewCreated, possibly this instance;
     * the snap listeners call its popupViewSnapX and popupViewSnapY.
     */
    lateinit var rootFragment: PopupFragment
    /**
     * Filled in by the insets runnable; when posY lies above the bottom of the status bar, the
     * overlap becomes the popup's top padding.
     */
    private var statusBarInsets: Insets = Insets.of(0, 0, 0, 0)
    /**
     * Its bottom value is used as the popup's bottom padding each time the padding is set.
     */
    var navigationBarInsets: Insets = Insets.of(0, 0, 0, 0)
    /**
     * A Surface.ROTATION_* value, refreshed in onViewCreated and onConfigurationChanged;
     * isPortrait and isLandscape read it, and so do the default ratios.
     */
    var orientation: Int = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Latest posted insets runnable, kept so onDestroyView can remove it if it is still pending;
     * the runnable calls requireView.
     */
    private var windowInsetsRunnable: Runnable? = null

    /**
     * 최근 터치 이동 기록 (시간, (x, y))
     */
    private val movements: MutableList<
        Pair<Long, Pair<Float, Float>>
    > = mutableListOf()
    /**
     * Age limit in milliseconds for samples in movements, so the release velocity reflects roughly
     * the last 200 ms of the drag.
     */
    private val maxTimeWindow = 200 // ms

    /**
     * 수평 정렬 기준
     */
    enum class PopupAlignmentX(val value: Float) {
        /**
         * Fraction of posX used as the view's x in applyWidth: left puts the view at 0, center at
         * half of posX, right at the full posX.
         */
        left(0f), center(0.5f), right(1f)
    }

    /**
     * 수직 정렬 기준
     */
    enum class PopupAlignmentY(val value: Float) {
        /**
         * Fraction of posY used as the view's y in onConfigurationChanged; top pins y to 0. Any
         * value other than top makes an upward drag grow the height.
         */
        top(0f), center(0.5f), bottom(1f)
    }

    /**
     * 각각의 PopupFragment Class에서 override하여
     * 스냅될 가로, 세로 비율과 정렬 기준을 지정
     */
    open fun getWidthRatios(): FloatArray? = null
    /**
     * Returning null turns an axis off: its grabber stays invisible, the direction test never
     * starts a drag on it, and animateSnap returns without animating.
     */
    open fun getHeightRatios(): FloatArray? = null
    /**
     * Any value other than left makes a leftward drag grow the width; for left the drag sign and
     * the release velocity are both flipped.
     */
    open fun getPopupAlignmentX(): PopupFragment.PopupAlignmentX {
        return PopupFragment.PopupAlignmentX.center
    }
    open fun getPopupAlignmentY(): PopupFragment.PopupAlignmentY {
        return PopupFragment.PopupAlignmentY.bottom
    }
    /**
     * Sets the start position as posX = parentWidth × (1 − ratio); for example, landscape 0.7 on a
     * 1000 px parent gives posX 300, so the popup is 700 px wide.
     */
    open fun getDefaultWidthRatio(): Float {
        return if (isPortrait())
                    1.0f
                else
                    0.7f
    }
    /**
     * Same rule for height: portrait 0.9 on a 2000 px parent gives posY 200.
     */
    open fun getDefaultHeightRatio(): Float {
        return if (isPortrait())
                    0.9f
                else
                    1.0f
    }

    /**
     * 현재 화면 회전이 portrait(세로) mode인지 판별해 반환하는 함수
     */
    fun isPortrait(): Boolean {
        // Only ROTATION_90 and ROTATION_270 count as landscape here; 0, 180 and any other value
        // count as portrait.
        return when(orientation) {
            Surface.ROTATION_90,
            Surface.ROTATION_270 ->
                false
            else -> true
        }
    }

    /**
     * 주어진 orientation 값에 따라 Landscape(가로) mode인지 판단하고 반환하는 함수
     */
    fun isLandscape(): Boolean =
        when (orientation) {
            // Treats ROTATION_0 and ROTATION_180 as not landscape and every other value as
            // landscape.
            Surface.ROTATION_0,
            Surface.ROTATION_180 ->
                false
            else -> true
        }

    /**
     * 주어진 방향(좌/우 또는 위/아래)에 따라 스냅 포인트를 선택
     */
    private fun animateSnap(velocityX: Float, velocityY: Float) {
        // Sizes come from the popup and from backgroundView, whose layout params match the parent.
        val popup = requireView()
        val popupWidth = popup.width
        val popupHeight = popup.height
        val parentWidth = backgroundView.width
        val parentHeight = backgroundView.height
        // Works along one axis chosen by swipeXF. It compares the size at touch-down against a
        // projected end size (current size minus the scaled velocity), both as fractions of the
        // parent.
        val ratios: FloatArray?
        val currentRatio: Float
        val endRatio: Float
        val popupLength: Float
        val parentLength: Float

        if (swipeXF) {
            ratios = rootFragment.getWidthRatios()
            popupLength = popupWidth.toFloat()
            parentLength = parentWidth.toFloat()
            // currentRatio uses the size at touch-down, not the dragged size, so the ratios that
            // count as "behind" are judged from where the gesture began.
            currentRatio = baseSizeX / parentLength
            // The velocity arrives already scaled to a pixel offset (px/ms × 400). Example: 1.5
            // px/ms gives 600 px, so a 900 px popup on a 1000 px parent gives endRatio = (900 −
            // 600) / 1000 = 0.3.
            endRatio = (popupLength - velocityX) / parentLength
        } else {
            ratios = rootFragment.getHeightRatios()
            popupLength = popupHeight.toFloat()
            parentLength = parentHeight.toFloat()
            currentRatio = baseSizeY / parentLength
            // Mirrors the horizontal case: a fling that grows the popup arrives here as a negative
            // velocity and raises endRatio above the current ratio.
            endRatio = (popupLength - velocityY) / parentLength
        }
        // With no ratios on this axis nothing animates, and the popup keeps its dragged size.
        if (ratios == null) {
            return
        }

        // Starts at the touch-down ratio, so if every candidate is skipped the popup animates back
        // to its size at touch-down.
        var closestRatio = currentRatio
        var swingAllowance = 0.2f
        // Example with ratios [0, 0.5, 1], current 0.9 and end 0.7: ratio 1 is skipped as not
        // smaller; 0 is accepted first through the swing allowance (0.7 < 0.2 / 0.2); then 0.5
        // wins as closer to 0.7 (0.2 < 0.7). Result 0.5.
        for (ratio in ratios) {
            // 이동 방향과 반대쪽의 비율은 건너뜀
            if (endRatio < currentRatio
                && currentRatio - 0.01f <= ratio
                || ratio <= currentRatio + 0.01f
                && currentRatio <= endRatio
            ) {
                continue
            }
            // Stops once the best candidate lies within 0.01 of the projected end; this also keeps
            // the division below from using a zero denominator.
            if (abs(closestRatio - endRatio)
                < 0.01
            ) {
                break
            }
            val distance =
                ratio - endRatio
            // A candidate on the other side of endRatio from the current best has its threshold
            // divided by swingAllowance. The first such candidate is therefore accepted if it is
            // less than five times as far away.
            val correspondingFactor =
                if (
                    distance / (
                            closestRatio - endRatio
                                    )
                    < 0.0
                )
                    swingAllowance
                else
                    1f
            // Once any candidate is accepted, swingAllowance drops to 1, so later candidates must
            // be strictly closer to win.
            if (abs(distance) <
                abs(
                    closestRatio - endRatio
                ) / correspondingFactor
            ) {
                closestRatio = ratio
                swingAllowance = 1f
            }
        }
        val popupView = view
        if (popupView != null) {
            if (swipeXF) { // 수평 크기 변환
                // maxWidth falls back to 0 when the parent is not a FrameLayout, which makes the
                // target width 0.
                val maxWidth =
                    (popupView.parent as? FrameLayout)?.width ?: 0
                // Each frame sets posX to parent width minus the animated width and applies it.
                // For example, with maxWidth 1000 and closest 0.5, the width ends at 500 and posX
                // at 500; the listener acts once the animation ends.
                ValueAnimator.ofInt(
                    popupView.width, // 시작 너비
                    (maxWidth * closestRatio).toInt() // 목표 너비
                ).apply {
                    addUpdateListener { animator ->
                        val newWidth = animator.animatedValue as Int
                        posX = (
                                maxWidth - newWidth
                                ).toFloat()
                        applyWidth(newWidth) // width 적용
                    }
                    // 보이지 않는 팝업 제거
                    addListener(SnapWidthListener(closestRatio, this@PopupFragment))
                    duration = 350 // 애니메이션 지속 시간 (밀리초)
                    start()
                }
            } else {  // 수직 크기 변환
                // Vertical snap: each frame sets posY to parent height minus the animated height,
                // so the popup's bottom edge stays fixed while the top moves.
                val maxHeight = (
                        popupView.parent as? FrameLayout
                        )?.height ?: 0

                ValueAnimator.ofInt(
                    popupView.height, // 시작 높이
                    (maxHeight * closestRatio).toInt() // 목표 높이
                ).apply {
                    addUpdateListener { animator ->
                        val newHeight = animator.animatedValue as Int
                        posY = (
                                maxHeight - newHeight
                                ).toFloat()
                        applyHeight(newHeight) // height 적용
                    }
                    // 보이지 않는 팝업 제거
                    addListener(SnapHeightListener(closestRatio, this@PopupFragment))
                    duration = 350 // 애니메이션 지속 시간 (밀리초)
                    start()
                }
            }
        }
    }

    /**
     * 터치에 따라 direction을 검증하고, 필요한 popup 크기를 계산
     */
    fun popupTouchListener(
        v: View,
        e: MotionEvent
    ): Boolean {
        // Returns true only for a MOVE while dragging or an UP that ended a drag; every other
        // event returns false, as does a call with no view.
        view?.apply {
            // The MotionEvent itself is changed to ACTION_DOWN, so the branch below records base
            // values for it as a new gesture.
            if (actionDownF
                && e.action
                == MotionEvent.ACTION_MOVE) {
                e.action = MotionEvent.ACTION_DOWN
                actionDownF = false
            }
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    recordMovement(e)
                    baseX = e.rawX // 현재 터치의 X 좌표를 저장
                    baseY = e.rawY // 현재 터치의 Y 좌표를 저장
                    baseSizeX = width // 터치 시작 시 기본 Width 값을 저장
                    baseSizeY = height // 터치 시작 시 기본 Height 값을 저장
                    baseOriginX = x // 터치 시작 시 기본 X 좌표를 저장
                    baseOriginY = y // 터치 시작 시 기본 Y 좌표를 저장
                    checkF = true // 테스트 중임을 나타냄 (touch 입력 방향 체크)
                    dragF = false // 아직 드래그 시작하지 않음
                }

                MotionEvent.ACTION_MOVE -> {
                    recordMovement(e)
                    if (checkF) { // 테스트 중일 때 enter!

                        // swipe 왼쪽/오른쪽 인지 위/아래 인지 판별
                        val distanceX =
                            (e.rawX - baseX) *
                                    (e.rawX - baseX) // 기본 값과의 X 거리 제곱
                        val distanceY =
                            (e.rawY - baseY) *
                                    (e.rawY - baseY) // 기본 값과의 Y 거리 제곱

                        // The squared distances are compared with 100, so classification waits
                        // until the finger is more than 10 px from the touch-down point; the
                        // larger axis then wins.
                        if (distanceX + distanceY
                            > 100 // swipe 하기에 적당한 변화율
                        ) {
                            // Recomputed on each move while checkF is set, so an undecided gesture
                            // can still switch axis.
                            swipeXF = (distanceX
                                    > distanceY)
                            // swipe 왼쪽/오른쪽 인경우
                            if (swipeXF) {
                                // 수평 스냅 비율이 지정되어 있다면...
                                rootFragment.getWidthRatios()?.let {
                                    dragF = true
                                }
                            } else { // swipe 위/아래 인경우
                                rootFragment.getHeightRatios()?.let {
                                    when {
                                        // 터치 이벤트가 감지되었으나 화면의 스크롤을 사용할 수 있을 경우
                                        v.canScrollVertically(
                                            -1
                                        ) -> {
                                            // Content that can still scroll up keeps the gesture
                                            // for scrolling: the test ends without a drag until
                                            // the next DOWN.
                                            checkF = false
                                        }

                                        !v.canScrollVertically(
                                            -1
                                        ) && !v.canScrollVertically(
                                            1
                                        ) -> { // SCROLLABLE이 아닐 경우 -> 화면 드래그 진행
                                            // With no vertical scrolling possible in either
                                            // direction, any vertical move starts the drag.
                                            dragF = true
                                        }

                                        !v.canScrollVertically(
                                            -1
                                        ) -> { // 위로 스크롤 불가 & 아래로 이동 -> 화면 드래그 진행
                                            // Only a downward move starts the drag here. An upward
                                            // move leaves checkF set, so the test runs again on
                                            // the next move.
                                            if (e.rawY > baseY)
                                                dragF = true
                                        }
                                    }
                                }
                            }

                            if (dragF) { // 드래그가 성공한 경우
                                checkF = false // 테스트를 종료함
                            }
                        }
                    }

                    // Also runs in the same MOVE that accepted the drag, so the popup follows the
                    // finger at once.
                    if (dragF) { // 드래그가 성공한 경우

                        // 새로운 너비를 계산 (최소: 0, 최대: parentWidth)
                        if (swipeXF) {
                            // Target width is the touch-down width minus the drag delta times the
                            // alignment sign, clamped to 0..parentWidth. Example: width 600,
                            // finger moved 100 px left, center alignment, gives 700; with a 1000
                            // px parent posX becomes 300.
                            val parentWidth =
                                (parent as? FrameLayout)?.width ?: 0
                            // parent FrameLayout의 width 가져오기

                            // 목표 width 계산 및 최소/최대 제한
                            val targetWidth = (
                                    baseSizeX - (( // 기본 width 계산
                                            e.rawX - baseX
                                            )
                                            * ((
                                            rootFragment
                                                .getPopupAlignmentX()
                                                    != PopupAlignmentX.left
                                            ).run { if (this) 1f else -1f })
                                            )
                                    ).toInt()
                                .coerceAtLeast(
                                    (parentWidth * 0f).toInt()
                                )   // width 최소값 제한
                                .coerceAtMost(
                                    (parentWidth * 1f).toInt()
                                )   // width 최대값 제한

                            // X 위치 업데이트 (오른쪽 기준 유지)
                            posX = (parentWidth - targetWidth).toFloat()

                            // applyWidth also moves the vertical grabber to match the new posX.
                            applyWidth(targetWidth)
                        } else {
                            // Same calculation for height. Example: height 1200, finger moved 200
                            // px up, bottom alignment, gives 1400; with a 2000 px parent posY
                            // becomes 600.
                            val parentHeight = (
                                parent as? FrameLayout
                                    )?.height ?: 0

                            // 목표 height 계산 및 최소/최대 제한
                            val targetHeight = (
                                    baseSizeY - (( // 기본 height 계산
                                            e.rawY - baseY
                                            ) *
                                            (
                                                    rootFragment
                                                        .getPopupAlignmentY()
                                                            != PopupAlignmentY.top
                                                    ).run {
                                                        if (this)
                                                            1f
                                                        else
                                                            -1f
                                                    }
                                            )
                                    ).toInt()
                                .coerceAtLeast(
                                    (parentHeight * 0f).toInt()
                                )   // height 최소값 제한
                                .coerceAtMost(
                                    (parentHeight * 1f).toInt()
                                )   // height 최대값 제한

                            // Y 위치 업데이트 (아래쪽 기준 유지)
                            posY = (parentHeight - targetHeight).toFloat()
                            // When the top edge would sit under the status bar, the overlap
                            // becomes top padding; for example, inset 80 and posY 30 give 50.
                            if (posY
                                < statusBarInsets.top
                            ) {
                                setPadding(
                                    paddingLeft,
                                    statusBarInsets.top -
                                            posY.toInt(),
                                    paddingRight,
                                    navigationBarInsets.bottom
                                )
                            }
                            // popupView의 LayoutParams 업데이트 (높이 조정)
                            applyHeight(targetHeight)
                            return true // 이벤트 소비
                        }
                        return true // 이벤트 소비
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // For left alignment the width grows to the right, so the sign is flipped to
                    // keep a growing fling negative, as animateSnap expects.
                    val velocityDirectionMultiplier =
                        if (rootFragment.getPopupAlignmentX()
                                    == PopupAlignmentX.left)
                            -1f
                        else
                            1f
                    val velocityX =
                        getVelocityX() * velocityDirectionMultiplier
                    val velocityY =
                        getVelocityY() * velocityDirectionMultiplier
                    // Snapping happens only after an accepted drag; a tap or a gesture left to
                    // scrolling just ends.
                    if (dragF) { // 드래그가 성공한 경우
                        animateSnap(
                            velocityX * 400f,
                            velocityY * 400f
                        )
                    }
                    // Marks the gesture as finished, so the next stray MOVE starts a new one.
                    actionDownF = true
                    return dragF
                }
                MotionEvent.ACTION_CANCEL -> { // 터치 중단 : 손가락 이탈 감지
                    movements.clear()

                    // A cancelled drag goes back to its touch-down size, with the position rebuilt
                    // as parent size minus that size.
                    if (dragF) { // 드래그 중이었다면
                        // 기본 값으로 width, 높이, 그리고 x 또는 y 위치 복구
                        if (swipeXF) {
                            val baseWidth =
                                (parent as? FrameLayout)?.width ?: 0
                            posX = (
                                baseWidth - baseSizeX
                                    ).toFloat() // X 위치 원복
                            applyWidth(baseSizeX)
                        } else {
                            val baseHeight =
                                (parent as? FrameLayout)?.height ?: 0
                            posY = (
                                baseHeight - baseSizeY
                                    ).toFloat() // Y 위치 원복
                            if (posY <
                                statusBarInsets.top
                            ) {
                                setPadding(
                                    paddingLeft,
                                    statusBarInsets.top -
                                            posY.toInt(),
                                    paddingRight,
                                    navigationBarInsets.bottom
                                )
                            }
                            applyHeight(baseSizeY)
                        }
                    }
                    actionDownF = true
                }
            }
        }

        // Reached for DOWN, for a MOVE that has not started a drag, for CANCEL, and when the view
        // is gone.
        return false
    }

    /**
     * 터치 이벤트를 기록하고 일정 시간 이후의 기록을 제거
     */
    private fun recordMovement(event: MotionEvent) {
        // Samples use wall-clock milliseconds, and both velocities are measured in pixels per
        // millisecond.
        val currentTime = System.currentTimeMillis()

        DebugLog.logWarning("record:$currentTime  ${event.rawX} ${event.rawY}")
        movements.add(
            Pair(
                currentTime,
                Pair(
                    event.rawX,
                    event.rawY
                )
            )
        )

        // Remove movements older than window (always keep at least 2)
        val iterator = movements.iterator()
        // Drops samples from the front only while more than two remain and the oldest is over 200
        // ms old. It stops at the first recent one: samples at 0, 50, 300 and a new one at 400
        // leave 300 and 400.
        while (movements.size > 2 && iterator.hasNext()
            && currentTime -
                iterator.next().first
                > maxTimeWindow
        ) {
            iterator.remove()
        }
    }

    /**
     * 수평 방향 이동 속도
     */
    private fun getVelocityX(): Float {
        // Average velocity between the oldest and newest kept samples; for example, 300 px over
        // 200 ms gives 1.5 px/ms. Fewer than two samples, or equal timestamps, give 0.
        if (movements.size < 2) return 0f

        val first = movements.first()
        val last = movements.last()
        val timeDiff = last.first -
                first.first

        if (timeDiff == 0L) return 0f

        val distance =
            last.second.first -
                    first.second.first
        return distance / timeDiff.toFloat()
    }

    /**
     * 수직 방향 이동 속도
     */
    private fun getVelocityY(): Float {
        // Same as getVelocityX on the y coordinate; a finger moving up gives a negative value.
        if (movements.size < 2) return 0f

        val first = movements.first()
        val last = movements.last()
        val timeDiff = last.first -
                first.first

        if (timeDiff == 0L) return 0f

        val distance =
            last.second.second -
                    first.second.second
        return distance / timeDiff.toFloat()
    }

    /**
     * 팝업창의 View 높이를 주어진 높이에 따라 업데이트
     */
    private fun applyHeight(targetHeight: Int) {
        // Does nothing unless the fragment is added and its manager's state is not yet saved.
        if (isAdded && !parentFragmentManager.isStateSaved) {
            for (fragment in
                parentFragmentManager.fragments) {
                // Every PopupFragment view in the same manager gets the same height and y, so
                // stacked popups move together from the shared posY.
                if (fragment is PopupFragment) {
                    (fragment.view)?.apply {
                        (layoutParams).also {
                            it.height =
                                targetHeight
                            layoutParams = it
                        }
                        // Top padding is how far posY lies above the bottom of the status bar,
                        // never negative; bottom padding is the navigation bar inset.
                        y = posY
                        (
                            max(
                                0,
                                statusBarInsets.top -
                                        posY.toInt()
                            )
                        ).also {
                            setPadding(
                                paddingLeft,
                                it,
                                paddingRight,
                                navigationBarInsets.bottom
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * 팝업창의 View 너비를 주어진 너비에 따라 업데이트
     */
    private fun applyWidth(targetWidth: Int) {
        // Same guard and fan-out as applyHeight, but for width and x.
        if (isAdded && !parentFragmentManager.isStateSaved) {
            for (fragment in
                parentFragmentManager.fragments) {
                if (fragment is PopupFragment) {
                    (fragment.view)?.apply {
                        (layoutParams).also {
                            it.width =
                                targetWidth
                            layoutParams = it
                        }
                        // Example: parent 1000, width 600, so posX 400. Center alignment gives x
                        // 200 and centers the popup; right gives x 400, flush with the right edge.
                        x = posX *
                                rootFragment
                                    .getPopupAlignmentX().value
                    }
                }
            }
            // The vertical grabber is then rebuilt at 120 × 60 dp, centred vertically, on the left
            // edge unless the display rotation is 270, where it goes to the right edge.
            val layoutParams =
                FrameLayout.LayoutParams(
                    dpToPx(120),
                    dpToPx(60)
                )
            if (getScreenOrientation() != Surface.ROTATION_270) {
                layoutParams.gravity =
                    Gravity.CENTER_VERTICAL or Gravity.LEFT
            } else {
                layoutParams.gravity =
                    Gravity.CENTER_VERTICAL or Gravity.RIGHT
            }
            requireView()
            // Subtracts 55 dp from one fifteenth of the background width, floored at 0.
            val backgroundWidth =
                (
                    max(
                        0, (
                                (
                                    backgroundView
                                    ).width / 15
                                ) -
                                    dpToPx(55)
                    )
                )
            // The negative margin pushes the grabber outward by min(posX − backgroundWidth, 55
            // dp); it moves back inward as posX shrinks toward 0.
            layoutParams.leftMargin =
                -min(
                    posX.toInt() -
                            backgroundWidth,
                    dpToPx(55)
                )
            layoutParams.rightMargin =
                -min(
                    posX.toInt() -
                            backgroundWidth,
                    dpToPx(55)
                )
            grabberV.layoutParams =
                layoutParams
        }
    }


    /**
     * 스냅이 끝났을 때 호출되는 함수 (하위 클래스에서 override)
     */
    open fun popupViewSnapX(ratio: Float) { }
    /**
     * Hooks called on the root fragment by the snap listeners when a snap ends at a non-zero
     * ratio; a snap to 0 pops the back stack instead.
     */
    open fun popupViewSnapY(ratio: Float) { }



    /**
     * dp를 pixel로 변환하는 함수
     */
    fun dpToPx(dp: Int): Int {
        // Truncates toward zero; for example, 55 dp at density 2.625 gives 144 px.
        return (
                dp *
                    resources.displayMetrics
                        .density
                ).toInt()
    }

    /**
     * Repositioning waits for the next global layout, when the parent has its new size; the
     * listener removes itself first, so it runs once.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 레이아웃이 끝난 뒤 위치 재계산
        view?.viewTreeObserver?.addOnGlobalLayoutListener(
            object :
                ViewTreeObserver
                    .OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    view?.viewTreeObserver
                        ?.removeOnGlobalLayoutListener(
                            this
                        )
                    // 기본 비율에 따른 초기 위치
                    val parentWidth = (
                            view
                                ?.parent as? FrameLayout
                            )?.width ?: 0
                    // Resets the position from the default ratios for the new orientation, so any
                    // dragged or snapped size is dropped.
                    posX = (
                            parentWidth *
                                    (
                                            1 -
                                                    rootFragment
                                                        .getDefaultWidthRatio()
                                            )
                            )
                    val parentHeight = (
                            view?.parent as?
                                    FrameLayout
                            )?.height ?: 0
                    posY = (
                            parentHeight *
                                    (
                                            1 -
                                                    rootFragment
                                                        .getDefaultHeightRatio()
                                            )
                            )
                    // 팝업뷰의 위치 설정
                    view?.apply {
                        // x and y are posX and posY scaled by the alignment fractions; with the
                        // default bottom alignment, y equals posY.
                        x = posX *
                                rootFragment
                                    .getPopupAlignmentX().value
                    }
                    view?.apply {
                        y = posY *
                                rootFragment
                                    .getPopupAlignmentY().value
                    }
                    // Grabber visibility is re-evaluated because the root's ratio hooks may depend
                    // on orientation.
                    grabberH.visibility =
                        if (rootFragment
                                .getHeightRatios()
                            == null
                        )
                            View.INVISIBLE
                        else
                            View.VISIBLE
                    grabberV.visibility =
                        if (rootFragment
                                .getWidthRatios()
                            == null
                        )
                            View.INVISIBLE
                        else
                            View.VISIBLE
                }
            })
        // Updated right away, before the deferred listener runs, so the default ratios it reads
        // already see the new rotation.
        orientation = getDisplayRotation()
    }
    /**
     * On API 34 and above the default display comes from DisplayManager; older levels use the
     * deprecated WindowManager.defaultDisplay.
     */
    private fun getDisplayRotation(): Int {
        val display = if (Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            (requireContext().applicationContext
                .getSystemService(
                    Context.DISPLAY_SERVICE
                ) as DisplayManager)
                .getDisplay(
                    Display.DEFAULT_DISPLAY
                )
        } else {
            @Suppress("DEPRECATION")
            ((requireContext().applicationContext
                .getSystemService(
                    Context.WINDOW_SERVICE
                ) as WindowManager)
                .defaultDisplay)
        }

        return display.rotation
    }

    /**
     * Same display lookup as getDisplayRotation; applyWidth uses the rotation to choose which side
     * the vertical grabber sits on.
     */
    fun getScreenOrientation(): Int {
        val display = if (Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            (requireContext().applicationContext
                .getSystemService(
                    Context.DISPLAY_SERVICE
                ) as DisplayManager)
                .getDisplay(
                    Display.DEFAULT_DISPLAY
                )
        } else {
            @Suppress("DEPRECATION")
            ((requireContext().applicationContext
                .getSystemService(
                    Context.WINDOW_SERVICE
                ) as WindowManager)
                .defaultDisplay)
        }
        return display.rotation
    }

    /**
     * Saves the shared position, which onViewCreated restores in place of the defaults.
     */
    override fun onSaveInstanceState(
        outState: Bundle
    ) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putFloat("POPUPX", posX)
            putFloat("POPUPY", posY)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before the default position is computed, because the default ratios read
        // isPortrait.
        orientation = getDisplayRotation()
        grabberH = View(requireContext())
        grabberV = View(requireContext())
        // Defaults to this instance, then is replaced by the first PopupFragment in the manager's
        // list, which may still be this one.
        rootFragment = this

        // 가장 먼저 추가된 PopupFragment를 root로 사용
        for (fragment in parentFragmentManager.fragments) {
            if (fragment is PopupFragment) {
                rootFragment = fragment
                break
            }
        }

        // Full-size transparent layer; a tap on it pops every back stack entry, closing the
        // popups.
        backgroundView = View(requireContext()).apply {
            layoutParams =
                FrameLayout
                    .LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.TRANSPARENT)
            this.setOnClickListener {
                parentFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }

        (view.parent as ViewGroup).also {
            // Inserted at the popup's own index, so it sits just below the popup and receives taps
            // outside it.
            val index = it.indexOfChild(view)
            it.addView(backgroundView, index)
        }
        // 기본 비율에 따른 초기 위치
        if (rootFragment == this) {
            val parentWidth = (
                    view.parent as? FrameLayout
                    )?.width ?: 0
            posX = (
                parentWidth *
                        (
                                1 -
                                        rootFragment
                                            .getDefaultWidthRatio()
                                )
                )
            val parentHeight = (
                    view.parent as? FrameLayout
                    )?.height ?: 0
            posY = (
                parentHeight *
                        (
                                1 -
                                        rootFragment
                                            .getDefaultHeightRatio()
                                )
                )
        }
        // Saved values, when present, replace the defaults.
        posX = savedInstanceState?.getFloat(
            "POPUPX", posX
        ) ?: posX
        posY = savedInstanceState?.getFloat(
            "POPUPY", posY
        ) ?: posY
        // 팝업뷰의 위치 설정
        view.x = posX
        // These are the raw positions; alignment scaling is applied later by applyWidth and
        // onConfigurationChanged.
        view.y = posY

        // Returns the insets unchanged. The work is posted to the main looper, so it runs after
        // this dispatch completes.
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, windowInsets ->

            val runnable = Runnable {
                statusBarInsets = windowInsets
                    .getInsets(
                        WindowInsetsCompat
                        .Type.statusBars()
                    )
                navigationBarInsets = windowInsets
                    .getInsets(
                        WindowInsetsCompat
                        .Type.navigationBars()
                    )
                // Size is rebuilt as parent size minus position; for example, parent height 2000
                // and posY 200 give 1800. applyWidth and applyHeight then also apply the new
                // insets as padding.
                val parentLayout =
                    requireView().parent as FrameLayout
                val parentWidth = parentLayout.width
                applyWidth((
                    parentWidth - posX
                        ).toInt())
                val parentHeight = parentLayout.height
                applyHeight((
                    parentHeight - posY
                        ).toInt())
            }
            // Only the newest runnable is kept for cancellation in onDestroyView.
            windowInsetsRunnable = runnable
            handler.post(runnable)
            windowInsets
        }

        // 레이아웃 후 y 위치만큼 높이를 줄이도록 설정
        view.viewTreeObserver
            .addOnGlobalLayoutListener(
            HeightSyncListener(view)
        )
        // Outline을 사용하여 collapse 할 때 child view도 함께 둥글게 처리
        view.clipToOutline = true // 둥근 처리된 Outline에 맞게 잘라냄
        // The outline runs cornerRadius past the bottom of the view, so only the top corners
        // appear rounded.
        view.outlineProvider = object
            : ViewOutlineProvider() {
            override fun getOutline(
                v: View,
                outline: Outline
            ) {
                // Outline 설정 (둥근 모서리와 포함된 child 높이 반영)
                val cornerRadius =
                    if (rootFragment
                        .getDefaultWidthRatio()
                        < 1.0f
                    ) {
                        // A fixed 32 px here, not scaled by density. In the other branch min(32,
                        // posY) is scaled by density, so a full-width popup pulled to posY 0 has
                        // square corners.
                        32f
                    } else {
                        min(
                            32f,
                            posY
                        ) *
                                v.resources
                                    .displayMetrics
                                    .density
                    } // 둥근 모서리 값
                outline.setRoundRect(
                    0,
                    0,
                    v.width,
                    v.height + cornerRadius.toInt(),
                    cornerRadius
                )
            }
        }


        // grabberH의 부모 FrameLayout 설정
        val frameLayout = FrameLayout(
            requireContext()
        ) // FrameLayout 생성
        // Overlay spanning the popup; its elevation keeps the grabbers above the popup content.
        frameLayout.layoutParams = ViewGroup.LayoutParams( // FrameLayout 레이아웃 설정
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        frameLayout.elevation =
            4.0f

        // The horizontal grabber is 60 × 120 dp, centred horizontally.
        val layoutParams =
            FrameLayout.LayoutParams(
                dpToPx(60),
                dpToPx(120)
            )
        layoutParams.gravity =
            Gravity.CENTER_HORIZONTAL
        // A negative top margin of 55 dp lifts it above the popup's top edge.
        layoutParams.topMargin =
            dpToPx(-55)
        grabberH.layoutParams =
            layoutParams
        grabberH.setBackgroundResource(R.drawable.handle_horizontal)
        // Both grabbers send their touches to popupTouchListener. Marking them clickable lets the
        // view claim the DOWN that the listener declines, so MOVE and UP keep arriving.
        grabberH.setOnTouchListener { v, event ->
            popupTouchListener(v, event)
        }
        grabberH.isClickable = true

        grabberV.elevation = 10.0f
        grabberV.setBackgroundResource(R.drawable.handle_vertical)
        grabberV.setOnTouchListener { v, event ->
            popupTouchListener(v, event)
        }
        grabberV.isClickable = true

        // Each grabber is shown only when the root defines ratios for its axis: grabberH for
        // height, grabberV for width.
        grabberH.visibility =
            if (rootFragment
                .getHeightRatios()
                == null
            ) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
        grabberV.visibility =
            if (rootFragment
                .getWidthRatios()
                == null
            ) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }

        // grabbers를 FrameLayout에 추가
        frameLayout.addView(grabberH)
        // The overlay is then added to the popup root; the cast requires that root to be a
        // ConstraintLayout.
        frameLayout.addView(grabberV)
        // FrameLayout을 부모 뷰에 추가
        (view as ConstraintLayout).addView(
            frameLayout
        )
    }

    /**
     * Runs when the fragment itself is destroyed, not just its view; the native notification comes
     * before the callback.
     */
    override fun onDestroy() {
        super.onDestroy()
        popupClosedCpp() // C++에 팝업 닫힘을 알림
        callback?.invoke()
    }

    /**
     * Cancels any pending insets runnable, which would call requireView, and removes the
     * background layer added in onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // WindowInsets 업데이트 취소
        windowInsetsRunnable?.let { handler.removeCallbacks(it) }
        (backgroundView.parent as ViewGroup)
            .removeView(backgroundView)
        // status bar 모양 원복
        if (Color.blue(
                ContextCompat.getColor(
                    requireContext(), R.color.md_black_1000
                )
            ) > 128
        ) {
            // Applies only when the blue channel of the md_black_1000 colour exceeds 128. On API
            // 30 and above it clears the light-status-bar appearance bit; on API 23 to 29 it
            // resets systemUiVisibility to 0.
            requireActivity().window.also {
                if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.R) {
                    val appearance = 0
                    val appearanceMask =
                        WindowInsetsController
                            .
                            APPEARANCE_LIGHT_STATUS_BARS
                    it.insetsController?.setSystemBarsAppearance(
                        appearance,
                        appearanceMask
                    )

                } else if (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.M) {
                    @Suppress("DEPRECATION")
                    it.decorView.systemUiVisibility =
                        0
                }
            }
        }
    }
}
