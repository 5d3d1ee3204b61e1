package sollefen.chargify;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Opens and closes a settings section. The first view is shown or hidden; the second is the one
 * whose height grows or shrinks, often the same view. A duration of 0 changes the height at once.
 */
public class AnimationHelper {

    public static void expand(final View view, final View section, int duration) {
        view.setVisibility(View.VISIBLE);
        View parent = (View) section.getParent();
        section.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        ValueAnimator animator = ValueAnimator.ofInt(0, section.getMeasuredHeight());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The last step hands the height back to the layout, so the section keeps its
                // full height when its content changes later.
                section.getLayoutParams().height = animation.getAnimatedFraction() == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT : (Integer) animation.getAnimatedValue();
                section.requestLayout();
            }
        });
        animator.setDuration(duration);
        animator.start();
    }

    public static void collapse(View view, View section, int duration) {
        collapse(view, section, duration, 0);
    }

    public static void collapse(final View view, final View section, int duration, int startDelay) {
        ValueAnimator animator = ValueAnimator.ofInt(section.getHeight(), 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation.getAnimatedFraction() == 1) {
                    view.setVisibility(View.GONE);
                    section.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    section.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                }
                section.requestLayout();
            }
        });
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.start();
    }
}
