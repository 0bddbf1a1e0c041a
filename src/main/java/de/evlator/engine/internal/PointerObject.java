/*
 * Tracks one touch pointer inside an engine view: its raw positions, the views hit under it, which
 * of them may scroll, and which view owns, uses or has claimed a touch stop on it. Instances come
 * from a small locked free list via obtain() and go back via recycle(), which clears per-gesture
 * state but keeps the grown arrays and spare PointF objects. Targets are filled either by
 * addTarget() calls followed by arrangeTargets(), or in one pass by discoverTargets() once root
 * and rawX/rawY are set.
 */
package de.evlator.engine.internal;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import de.evlator.engine.util.Array;
import de.evlator.engine.util.ArrayUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

final class PointerObject {

  enum PointerType {
    UNDETERMINED, TAP, SCROLL
  }

  private static final Object poolSync = new Object();
  private static final int MAX_POOL_SIZE = 10;

  /**
   * Free list linked through next and capped at MAX_POOL_SIZE; both fields change only under
   * poolSync.
   */
  private static PointerObject pool;
  private static int poolSize;

  private static final Rect hitRect = new Rect();
  private static final int[] hitLoc = { 0, 0 };
  private static final float[] hitLocF = { 0, 0 };
  private static final Matrix hitMatrix = new Matrix();

  /**
   * Levels for targetLevel, raised in order by arrangeTargets(); discoverTargets() jumps straight
   * to ARRANGED.
   */
  static final int TARGET_LEVEL_PREPARE = 0x00;
  static final int TARGET_LEVEL_ARRANGED = 0x01;
  static final int TARGET_LEVEL_IN_USE = 0x02;

  int id;
  float rawX;
  float rawY;
  float downRawX;
  float downRawY;
  float dragRawX;
  float dragRawY;

  View owner;

  View user;

  /**
   * Packed from index 0 and ended by the first null; grows in steps of four and keeps its size
   * across recycle().
   */
  View targets[];
  int targetLevel;
  /**
   * Index of the first scroll-lock InternalView in targets, set by arrangeTargets(), or -1 when
   * there is none.
   */
  int scrollLock;

  View scrollTargets[];
  Object scrollTarget;
  boolean dragging;
  PointerType type;

  /**
   * Claimed by the first hintTouchStop() caller; touchStopResolved stays false until that claim is
   * resolved or cleared.
   */
  private View touchStopTarget;
  private boolean touchStopResolved = true;

  private PointerObject next;

  private Array<PointF> pointsUnused;
  private SparseArray<PointF> pointStash;
  
  AbstractEngineView root;

  static PointerObject obtain() {
    PointerObject po = null;

    synchronized (poolSync) {
      if ((po = pool) != null) {
        pool = pool.next;
        po.next = null;
        --poolSize;
      }
    }

    return (po != null ? po : new PointerObject());
  }

  private PointerObject() {
    super();

    targets = new View[4];
    scrollTargets = new View[4];

    type = PointerType.UNDETERMINED;
    scrollLock = -1;
  }

  /**
   * Drops all view references so a pooled object holds none, and moves stashed points into
   * pointsUnused; with ten objects already pooled, this one is not linked in.
   */
  void recycle() {
    root = null;

    owner = null;
    user = null;

    scrollTarget = null;

    touchStopTarget = null;
    touchStopResolved = true;

    type = PointerType.UNDETERMINED;
    dragging = false;

    targetLevel = 0;
    scrollLock = -1;

    for (int i = 0; i < targets.length; ++i) {
      targets[i] = null;
    }

    for (int i = 0; i < scrollTargets.length; ++i) {
      scrollTargets[i] = null;
    }

    if (pointStash != null && pointStash.size() > 0) {
      if (pointsUnused == null) {
        pointsUnused = new Array<PointF>();
      }

      for (int i = pointStash.size() - 1; i >= 0; --i) {
        pointsUnused.push(pointStash.valueAt(i));
      }

      pointStash.clear();
    }

    synchronized (poolSync) {
      if (poolSize < MAX_POOL_SIZE) {
        next = pool;
        pool = this;
        ++poolSize;
      }
    }
  }

  /**
   * Places v just ahead of its nearest listed ancestor, or at the front when none is listed, so
   * views come before their containers; a v already present stays put. Example: [A, null, ...]
   * with v a child of A finds A at 0, shifts it to 1 and stores v at 0, giving [v, A].
   */
  void addTarget(final View v, final MotionEvent event, final boolean top) {
    int i = 0;

    for (; i < targets.length; ++i) {
      if (targets[i] == null) {
        if (i > 0) {
          for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
            for (int j = 0; j < i; ++j) {
              if (targets[j] == p) {
                System.arraycopy(targets, j, targets, j + 1, i - j);
                targets[j] = v;
                return;
              }
            }
          }

          System.arraycopy(targets, 0, targets, 1, i);
        } else {
          // The down position comes from the event that adds the first target.
          downRawX = event.getRawX();
          downRawY = event.getRawY();
        }

        targets[0] = v;

        break;
      } else if (targets[i] == v) {
        break;
      }
    }

    // Full without v: grow by four and put v first, skipping the ancestor search.
    if (i >= targets.length) {
      View v2[] = new View[targets.length + 4];
      System.arraycopy(targets, 0, v2, 1, i);
      v2[0] = v;
      targets = v2;
    }
  }

  /**
   * Raises targetLevel toward level one step at a time; only leaving PREPARE does work, reordering
   * the added targets once against the view tree.
   */
  void arrangeTargets(int level) {
    if (targetLevel < level) {
      if (targetLevel == TARGET_LEVEL_PREPARE) {
        // Every ViewGroup target plus all ancestors of each target below root.
        final HashSet<ViewGroup> parents = new HashSet<ViewGroup>();

        for (int i = 0; i < targets.length && targets[i] != null; ++i) {
          if (targets[i] != root) {
            if (targets[i] instanceof ViewGroup) {
              parents.add((ViewGroup) targets[i]);
            }

            ViewParent parent = targets[i].getParent();

            while (parent != null && parent != root) {
              parents.add((ViewGroup) parent);
              parent = parent.getParent();
            }
          }
        }

        // Containers in tree order, all ViewGroups so the cast below holds: root first, then each
        // group right after its parent or after its nearest earlier sibling already listed; a
        // group whose parent is not listed yet waits for a later pass.
        final ArrayList<View> views = new ArrayList<View>();

        views.add(root);

        while (!parents.isEmpty()) {
          final Iterator<ViewGroup> i = parents.iterator();

          while (i.hasNext()) {
            final ViewGroup parent = i.next();

            for (int j = 0, size = views.size(); j < size; ++j) {
              final ViewGroup parent2 = (ViewGroup) views.get(j);

              int k = parent2.indexOfChild(parent);

              if (k >= 0) {
                while (--k >= 0) {
                  int l;

                  if ((l = views.indexOf(parent2.getChildAt(k))) >= 0) {
                    views.add(++l, parent);
                    i.remove();

                    break;
                  }
                }

                if (k < 0) {
                  views.add(++j, parent);
                  i.remove();
                }

                break;
              }
            }
          }
        }

        if (targets.length < views.size()) {
          View v2[] = new View[views.size()];
          System.arraycopy(targets, 0, v2, 0, targets.length);
          targets = v2;
        }

        // Swaps each target found in views into that index and rechecks the slot for the view
        // swapped in; targets not in views end wherever the swaps leave them.
        for (int i = 0; i < targets.length; ++i) {
          if (targets[i] != null) {
            final int j = views.indexOf(targets[i]);

            if (j != i && j != -1) {
              View v = targets[i];
              targets[i] = targets[j];
              targets[j] = v;

              --i;
            }
          }
        }

        // Packs non-null entries to the front in order, restoring the null-terminated form before
        // the reverse below.
        for (int i = 0, j = -1; i < targets.length; ++i) {
          if (targets[i] == null && j == -1) {
            j = i;
          } else if (targets[i] != null && j != -1) {
            targets[j] = targets[i];
            targets[i] = null;

            i = j - 1;
            j = -1;
          }
        }

        int i = 0;

        for (; i < targets.length && targets[i] != null; ++i) { }
        ArrayUtil.reverse(targets, 0, i);

        for (int j = 0; j < i; ++j) {
          if (targets[j] instanceof InternalView && ((InternalView) targets[j]).isScrollLock()) {
            scrollLock = j;
            break;
          }
        }

        ++targetLevel;
      }

      if (targetLevel < level && targetLevel == TARGET_LEVEL_ARRANGED) {
        ++targetLevel;
      }
    }
  }

  boolean hasTarget(final View v) {
    if (targets != null) {
      for (int i = 0; i < targets.length; ++i) {
        if (targets[i] == v) {
          return true;
        } else if (targets[i] == null) {
          return false;
        }
      }
    }

    return false;
  }

  /**
   * The first caller claims the stop and gets true; afterwards only that same view gets true.
   */
  boolean hintTouchStop(View v) {
    if (touchStopTarget != null) {
      return touchStopTarget == v;
    } else {
      touchStopTarget = v;
      touchStopResolved = false;

      return true;
    }
  }

  /**
   * True when a stop is claimed and v is neither the claiming view nor inside it; the walk ends at
   * root, so a claim held by root covers none of its descendants.
   */
  boolean isTouchStopped(View v) {
    if (touchStopTarget != null && touchStopTarget != v) {
      ViewParent p = v.getParent();

      while (p != null && p != root) {
        if (p == touchStopTarget) {
          return false;
        } else {
          p = p.getParent();
        }
      }

      return true;
    }

    return false;
  }

  boolean isTouchStopResolved(View v) {
    return touchStopResolved;
  }

  /**
   * Only the claiming view gets true; it drops the claim only while unresolved, so after
   * resolution the claim stays.
   */
  boolean clearTouchStopHint(final View v) {
    if (v != null && touchStopTarget == v) {
      if (!touchStopResolved) {
        touchStopTarget = null;
        touchStopResolved = true;
      }

      return true;
    }

    return false;
  }

  /**
   * Resolves once called with a view that is not stopped, meaning the claiming view or one inside
   * it.
   */
  void markTouchStopResolved(final View v) {
    if (!touchStopResolved && !isTouchStopped(v)) {
      touchStopResolved = true;
    }
  }

  boolean hasOwner() {
    return owner != null;
  }

  boolean isOwner(View v) {
    return (v != null && owner == v ? true : false);
  }

  boolean hasUser() {
    return user != null;
  }

  boolean isUser(View v) {
    return (v != null && user == v ? true : false);
  }

  boolean isOccupied(View v) {
    return (user != null && user != v ? true : false);
  }
  
  boolean mayScroll(View v) {
    for (int i = 0; i < scrollTargets.length; ++i) {
      if (scrollTargets[i] == v) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Gives each view one reusable PointF keyed by v.hashCode(), the same object on every call until
   * recycle(); new entries reuse pointsUnused before allocating.
   */
  PointF getStashedPoint(final View v) {
    final PointF point;

    if (pointStash == null) {
      pointStash = new SparseArray<PointF>();
    }

    final int index = v.hashCode();

    if ((point = pointStash.get(index, null)) != null) {
      return point;
    } else if (pointsUnused != null && !pointsUnused.isEmpty()) {
      pointStash.put(index, pointsUnused.pop());

      return pointStash.get(index);
    } else {
      pointStash.put(index, new PointF());

      return pointStash.get(index);
    }
  }

  /**
   * Hit tests root's tree at rawX/rawY truncated to ints and picks scroll targets; root and the
   * raw position must be set first. The result lists the last hit first and root last, with
   * targetLevel ARRANGED so arrangeTargets() skips sorting.
   */
  void discoverTargets() {
    targets[0] = root;
    final int n = discoverTargets(root, 1, (int) rawX, (int) rawY);
    int i = n - 1;

    View leaf = targets[i];

    // Walks hits from the last found toward root until an InternalView takes the touch; each plain
    // view passed copies all n hits into scrollTargets as the fallback.
    for (; i >= 0; --i) {
      View v = targets[i];

      if (v instanceof InternalView) {
        final InternalView iv = (InternalView) v;

        if (!iv.isScrollLock()) {
          boolean opaque = true;

          hitLoc[0] = hitLoc[1] = 0;
          v.getLocationOnScreen(hitLoc);

          // Converts the screen point into the view's own coordinates: subtract its screen origin,
          // map through the inverse of its matrix, then add its scroll offset.
          hitLocF[0] = rawX - hitLoc[0];
          hitLocF[1] = rawY - hitLoc[1];

          v.getMatrix().invert(hitMatrix);
          hitMatrix.mapVectors(hitLocF);
          hitLocF[0] += v.getScrollX();
          hitLocF[1] += v.getScrollY();

          if ((!(opaque = iv.isOpaqueAt(hitLocF[0], hitLocF[1])))) {
            continue;
          }
        }

        if (scrollTargets.length < n - i) {
          scrollTargets = new View[n - i];
        }

        System.arraycopy(targets, i, scrollTargets, 0, n - i);

        if (!iv.isScrollLock()) {
          // append the ancestors up to the root or the next scroll lock
          for (int j = n - i; v != root; ++j) {
            v = (View) v.getParent();

            if (scrollTargets.length <= j) {
              View targets2[] = new View[j + 4];
              System.arraycopy(scrollTargets, 0, targets2, 0, scrollTargets.length);
              scrollTargets = targets2;
            }

            scrollTargets[j] = v;

            // A scroll-lock ancestor is kept and ends the list, otherwise root is the last entry;
            // each ancestor below root must be an InternalView for this cast.
            if (v != root && ((InternalView) v).isScrollLock()) {
              break;
            }
          }
        }

        break;
      }

      if (scrollTargets.length < n) {
        scrollTargets = new View[n];
      }

      System.arraycopy(targets, 0, scrollTargets, 0, n);
    }

    ArrayUtil.reverse(targets, 0, n);

    targetLevel = TARGET_LEVEL_ARRANGED;
  }

  /**
   * Appends, from index j, each visible child whose on-screen visible rect holds (x, y), parent
   * before its children, and returns the next free index; it descends only into
   * InternalContainerView children.
   */
  private int discoverTargets(final ViewGroup vg, int j, final int x, final int y) {
    for (int i = 0, n = vg.getChildCount(); i < n; ++i) {
      final View v = vg.getChildAt(i);

      if (v.getVisibility() == View.VISIBLE) {
        if (v.getGlobalVisibleRect(hitRect)) {
          if (hitRect.contains(x, y)) {
            if (j == targets.length) {
              View targets2[] = new View[targets.length + 4];
              System.arraycopy(targets, 0, targets2, 0, j);
              targets = targets2;
            }

            targets[j++] = v;

            if (v instanceof InternalContainerView) {
              j = discoverTargets((ViewGroup) v, j, x, y);
            }
          }
        }
      }
    }

    return j;
  }

}
