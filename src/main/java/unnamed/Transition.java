/*
 * Holds one motion transition between a start and an end constraint set id, with its timing,
 * interpolation and flags. It can be built from XML attributes, from two explicit ids, or from a
 * template transition. The XML path reads the styled attributes present on the element, registers
 * layout-based constraint sets in the scene, resolves how the interpolator was given and raises
 * short durations to a floor. Every constructor first takes the duration from the scene, so only
 * attributes or template values override it.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import java.util.ArrayList;

import androidx.constraintlayout.motion.widget.MotionScene;
import androidx.constraintlayout.widget.ConstraintSet;

public final class Transition {
  public final MotionScene scene;
  /**
   * -1 in the id fields means unset; a start still at -1 after XML parsing makes startAny true.
   */
  public int transitionId = -1;
  public int startId = -1;
  public int endId = -1;
  public boolean startAny = false;
  public int interpolator = 0;
  public String interpolatorName = null;
  public int interpolatorResId = -1;
  /**
   * Replaced in each constructor by the scene's value, then possibly by a duration attribute or
   * the template's duration.
   */
  public int duration = 400;
  public float staggered = 0.0F;
  public ArrayList keyFrameList = new ArrayList();
  public SwipeResponse onSwipe = null;
  public final ArrayList extraElements = new ArrayList();
  public int autoTransition = 0;
  public boolean transitionDisabled = false;
  public int pathMotionArc = -1;
  public int layoutDuringTransition = 0;
  public int transitionFlags = 0;

  public Transition(MotionScene scene, Context context, XmlResourceParser parser) {
    this.scene = scene;
    this.duration = scene.k;
    this.layoutDuringTransition = scene.l;
    // getIndex only yields attributes actually set on the element, so any attribute not in the XML
    // keeps the default assigned above.
    TypedArray array = context.obtainStyledAttributes(Xml.asAttributeSet(parser), Styleables.Transition);
    int indexCount = array.getIndexCount();

    for(int i = 0; i < indexCount; ++i) {
      int index = array.getIndex(i);
      ConstraintSet constraintSet;
      if (index == Styleables.Transition_constraintSetEnd) {
        this.endId = array.getResourceId(index, -1);
        // The resource type decides the handling: a layout gets a new ConstraintSet registered in
        // the scene under the same id, an xml resource has its id replaced by what the scene's k
        // returns, and any other type keeps the raw id.
        String typeName = context.getResources().getResourceTypeName(this.endId);
        if ("layout".equals(typeName)) {
          constraintSet = new ConstraintSet();
          constraintSet.k(context, this.endId);
          scene.h_2.append(this.endId, constraintSet);
        } else if ("xml".equals(typeName)) {
          this.endId = scene.k(context, this.endId);
        }
      } else if (index == Styleables.Transition_constraintSetStart) {
        // The start id gets the same type-based handling as the end id, with -1 as the fallback.
        int resourceId = array.getResourceId(index, this.startId);
        this.startId = resourceId;
        String typeName = context.getResources().getResourceTypeName(resourceId);
        if ("layout".equals(typeName)) {
          constraintSet = new ConstraintSet();
          constraintSet.k(context, this.startId);
          scene.h_2.append(this.startId, constraintSet);
        } else if ("xml".equals(typeName)) {
          this.startId = scene.k(context, this.startId);
        }
      } else if (index == Styleables.Transition_motionInterpolator) {
        // -2 marks an interpolator given as a resource, -1 one given by name
        if (array.peekValue(index).type == 1) {
          this.interpolatorResId = array.getResourceId(index, -1);
          if (this.interpolatorResId != -1) {
            this.interpolator = -2;
          }
        } else if (array.peekValue(index).type == 3) {
          this.interpolatorName = array.getString(index);
          if (this.interpolatorName != null) {
            if (this.interpolatorName.indexOf("/") > 0) {
              this.interpolatorResId = array.getResourceId(index, -1);
              this.interpolator = -2;
            } else {
              this.interpolator = -1;
            }
          }
        } else {
          this.interpolator = array.getInteger(index, this.interpolator);
        }
      } else if (index == Styleables.Transition_duration) {
        this.duration = array.getInt(index, this.duration);
        // Durations below 8 are raised to 8, e.g. 0 or -50 become 8, while 8 and above are kept.
        if (this.duration < 8) {
          this.duration = 8;
        }
      } else if (index == Styleables.Transition_staggered) {
        this.staggered = array.getFloat(index, this.staggered);
      } else if (index == Styleables.Transition_autoTransition) {
        this.autoTransition = array.getInteger(index, this.autoTransition);
      } else if (index == Styleables.Transition_android_id) {
        this.transitionId = array.getResourceId(index, this.transitionId);
      } else if (index == Styleables.Transition_transitionDisable) {
        this.transitionDisabled = array.getBoolean(index, this.transitionDisabled);
      } else if (index == Styleables.Transition_pathMotionArc) {
        this.pathMotionArc = array.getInteger(index, -1);
      } else if (index == Styleables.Transition_layoutDuringTransition) {
        this.layoutDuringTransition = array.getInteger(index, 0);
      } else if (index == Styleables.Transition_transitionFlags) {
        this.transitionFlags = array.getInteger(index, 0);
      }
    }

    // Without a start attribute the transition may begin from any state.
    if (this.startId == -1) {
      this.startAny = true;
    }

    // Returns the TypedArray to the framework for reuse; it must not be read after this call.
    array.recycle();
  }

  /**
   * For transitions built in code; apart from ids, duration and layout mode every field keeps its
   * default.
   */
  public Transition(MotionScene scene, int startId, int endId) {
    this.scene = scene;
    this.startId = startId;
    this.endId = endId;
    this.duration = scene.k;
    this.layoutDuringTransition = scene.l;
  }

  /**
   * Copies timing and interpolation from the template but not the ids, autoTransition, flags or
   * disabled state. keyFrameList is the same list object, so key frames added through either
   * transition show in both. With a null template, layoutDuringTransition stays 0 rather than
   * taking the scene's value.
   */
  public Transition(MotionScene scene, Transition template) {
    this.scene = scene;
    this.duration = scene.k;
    if (template != null) {
      this.pathMotionArc = template.pathMotionArc;
      this.interpolator = template.interpolator;
      this.interpolatorName = template.interpolatorName;
      this.interpolatorResId = template.interpolatorResId;
      this.duration = template.duration;
      this.keyFrameList = template.keyFrameList;
      this.staggered = template.staggered;
      this.layoutDuringTransition = template.layoutDuringTransition;
    }

  }
}
