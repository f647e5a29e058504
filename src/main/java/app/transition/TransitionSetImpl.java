/*
 * Adapts the AnimTransition and TransitionGroup types to the t0_2 base through Object-typed
 * methods. Each method casts its arguments to AnimTransition or TransitionGroup before use, so any
 * other type throws ClassCastException. Groups form a tree: b and retargetSharedElements walk it
 * recursively and change targets only on leaf transitions, while i, j and r build new groups
 * around existing transitions. p and q first reset a group's own target list and then push views
 * down to its leaves.
 */
package app.transition;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.h;
import androidx.fragment.app.t0_2;

import java.util.ArrayList;

import signals.CancelSignal;

public class TransitionSetImpl extends t0_2 {
    public final void a(View view, Object obj) {
        ((AnimTransition) obj).addTarget(view);
    }

    /**
     * Recursively hands every view in arrayList to each leaf transition under obj, and a null obj
     * does nothing. A leaf receives the views only when t0_2.h accepts both its targetIds and its
     * targets; otherwise it is left untouched.
     */
    public final void b(Object obj, ArrayList arrayList) {
        Object obj2;
        AnimTransition animTransition = (AnimTransition) obj;
        int i3 = 0;
        if (animTransition != null) {
            int i4 = 0;
            if (animTransition instanceof TransitionGroup) {
                TransitionGroup transitionGroup = (TransitionGroup) animTransition;
                int size = transitionGroup.transitions.size();
                while (i4 < size) {
                    // While the group size stays fixed the index is always in range; an
                    // out-of-range index yields null, which the recursive call ignores.
                    if (i4 < 0 || i4 >= transitionGroup.transitions.size()) {
                        obj2 = null;
                    } else {
                        obj2 = transitionGroup.transitions.get(i4);
                    }
                    i4++;
                    b(obj2, arrayList);
                }
            } else if (t0_2.h(animTransition.targetIds) && t0_2.h(animTransition.targets)) {
                int size2 = arrayList.size();
                while (i3 < size2) {
                    animTransition.addTarget((View) arrayList.get(i3));
                    i3++;
                }
            }
        }
    }

    public final void c(ViewGroup viewGroup, Object obj) {
        SceneTransitions.beginDelayedTransition(viewGroup, (AnimTransition) obj);
    }

    public final boolean e(Object obj) {
        return obj instanceof AnimTransition;
    }

    public final Object f(Object obj) {
        AnimTransition animTransition = (AnimTransition) obj;
        if (animTransition != null) {
            return animTransition.clone();
        }
        return null;
    }

    /**
     * Merges up to three transitions. When the first two are both present they go into a new group
     * with setOrdering(1); if only one is present it is used alone. A non-null third transition
     * then joins that result in a further group. Example: (A, B, C) gives group{group{A, B}, C},
     * (A, null, C) gives group{A, C}, and three nulls give null.
     */
    public final Object i(Object obj, Object obj2, Object obj3) {
        AnimTransition animTransition = (AnimTransition) obj;
        AnimTransition animTransition2 = (AnimTransition) obj2;
        AnimTransition animTransition3 = (AnimTransition) obj3;
        if (animTransition != null && animTransition2 != null) {
            TransitionGroup transitionGroup2 = new TransitionGroup();
            transitionGroup2.addTransition(animTransition);
            transitionGroup2.addTransition(animTransition2);
            transitionGroup2.setOrdering(1);
            animTransition = transitionGroup2;
        } else if (animTransition == null) {
            animTransition = animTransition2;
        }
        if (animTransition3 != null) {
            TransitionGroup transitionGroup = new TransitionGroup();
            if (animTransition != null) {
                transitionGroup.addTransition(animTransition);
            }
            transitionGroup.addTransition(animTransition3);
            return transitionGroup;
        }
        return animTransition;
    }

    /**
     * The group holds obj first, skipped when null, and then obj2, which is always added.
     */
    public final Object j(Object obj, Object obj2) {
        TransitionGroup transitionGroup = new TransitionGroup();
        if (obj != null) {
            transitionGroup.addTransition((AnimTransition) obj);
        }
        transitionGroup.addTransition((AnimTransition) obj2);
        return transitionGroup;
    }

    public final void k(Object obj, View view, ArrayList arrayList) {
        ((AnimTransition) obj).addListener(new SharedElementCapture(view, arrayList));
    }

    public final void l(Object obj, Object obj2, ArrayList arrayList, Object obj3, ArrayList arrayList2) {
        ((AnimTransition) obj).addListener(new TransitionEndCallback(this, obj2, arrayList, obj3, arrayList2));
    }

    /**
     * The EmptyTransitionListener epicenter callback is installed only when view is non-null; a
     * null view leaves the transition unchanged.
     */
    public final void m(View view, Object obj) {
        if (view != null) {
            AnimTransition animTransition = (AnimTransition) obj;
            t0_2.g(new Rect(), view);
            AnimTransition animTransition2 = animTransition;
            animTransition2.setEpicenterCallback(new EmptyTransitionListener());
        }
    }

    public final void n(Object obj, Rect rect) {
        ((AnimTransition) obj).setEpicenterCallback(new EmptyTransitionListener());
    }

    /**
     * Cancellation is wired both ways around hVar: cancelling the signal runs a TaggedCallback
     * built with this transition and 0, and the transition itself gets a TransitionCancelListener
     * on the same hVar.
     */
    public final void o(Object obj, CancelSignal cancelSignal, h hVar) {
        AnimTransition animTransition = (AnimTransition) obj;
        cancelSignal.setOnCancelListener(new TaggedCallback(animTransition, 0, hVar));
        animTransition.addListener(new TransitionCancelListener(hVar));
    }

    /**
     * Rebuilds the group's own targets from what t0_2.d collects for each visible view. hiddenView
     * is then appended to both lists before b runs, so every eligible leaf also receives it. The
     * caller's visibleViews list is modified and grows by one.
     */
    public final void p(Object transitionObj, View hiddenView, ArrayList visibleViews) {
        TransitionGroup group = (TransitionGroup) transitionObj;
        ArrayList<View> targets = group.targets;
        targets.clear();
        int len = visibleViews.size();
        for (int i = 0; i < len; i++) {
            t0_2.d((View) visibleViews.get(i), targets);
        }
        targets.add(hiddenView);
        visibleViews.add(hiddenView);
        b(group, visibleViews);
    }

    /**
     * A null group does nothing; otherwise the group's own targets become exactly toViews before
     * its leaves are retargeted.
     */
    public final void q(Object transitionObj, ArrayList fromViews, ArrayList toViews) {
        TransitionGroup group = (TransitionGroup) transitionObj;
        if (group != null) {
            ArrayList<View> targets = group.targets;
            targets.clear();
            targets.addAll(toViews);
            retargetSharedElements(group, fromViews, toViews);
        }
    }

    /**
     * Wraps a single transition in a new one-member group, while null stays null.
     */
    public final Object r(Object obj) {
        if (obj == null) {
            return null;
        }
        TransitionGroup transitionGroup = new TransitionGroup();
        transitionGroup.addTransition((AnimTransition) obj);
        return transitionGroup;
    }

    /**
     * Recursively swaps fromViews for toViews on every leaf whose targets match fromViews in size
     * and containment, and whose targetIds t0_2.h accepts. Leaves with any other target list are
     * skipped. Example: targets [a, b] with fromViews [b, a] and toViews [c] match, so c is added
     * and then b and a are removed; targets [a] would not match.
     */
    public final void retargetSharedElements(Object transitionObj, ArrayList fromViews, ArrayList toViews) {
        Object obj;
        AnimTransition animTransition = (AnimTransition) transitionObj;
        int i = 0;
        if (animTransition instanceof TransitionGroup) {
            TransitionGroup group = (TransitionGroup) animTransition;
            int len = group.transitions.size();
            while (i < len) {
                if (i < 0 || i >= group.transitions.size()) {
                    obj = null;
                } else {
                    obj = group.transitions.get(i);
                }
                i++;
                retargetSharedElements(obj, fromViews, toViews);
            }
        } else if (t0_2.h(animTransition.targetIds)) {
            ArrayList targets = animTransition.targets;
            if (targets.size() == fromViews.size() && targets.containsAll(fromViews)) {
                // A null toViews adds nothing, but the fromViews are still removed.
                int i2 = toViews == null ? 0 : toViews.size();
                while (i < i2) {
                    animTransition.addTarget((View) toViews.get(i));
                    i++;
                }
                for (int i3 = fromViews.size() - 1; i3 >= 0; i3--) {
                    animTransition.removeTarget((View) fromViews.get(i3));
                }
            }
        }
    }
}
