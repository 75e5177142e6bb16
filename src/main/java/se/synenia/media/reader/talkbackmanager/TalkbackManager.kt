/*
 * Changes how screen readers describe views and lets the app speak its own announcements. Each
 * role method installs a new accessibility delegate on the view. That delegate first fills in the
 * default node info and then overrides the role description. The button role also changes the
 * class name and adds a click action, and the tab role adds a select action. Since a new delegate
 * replaces the old one, only the last role call on a view takes effect, and clearRole installs a
 * delegate that removes the role. isScreenReaderEnabled and talkback both query the system
 * accessibility service.
 */
package se.synenia.media.reader.talkbackmanager

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.Button

import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.base.R

import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat

object TalkbackManager {
    fun applyButtonRole(view: View) {
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                // The default setup must run first, or the role set below could be overwritten or
                // the node left incomplete.
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.addAction(AccessibilityActionCompat.ACTION_CLICK)
                // Reporting the Button class makes screen readers treat the view as a button even
                // if it is another widget.
                info.className = Button::class.java.name
                // The role string is read again every time the node info is built, so it follows
                // the view's current locale resources.
                info.roleDescription = view.context.getString(R.string.button)
            }
        })
    }

    fun applySubheading(view: View) {
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // No action or class name is added here, so the view keeps its own click behaviour
                // and type.
                info.roleDescription = view.context.getString(R.string.subheading)
            }
        })
    }

    fun applyTabRole(view: View) {
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.roleDescription = view.context.getString(R.string.tab)
                info.addAction(AccessibilityActionCompat.ACTION_SELECT)
            }
        })
    }

    fun applyViewRole(view: View, role: String) {
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.roleDescription = role
            }
        })
    }

    fun clearRole(view: View) {
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Setting null here removes any role description a previous delegate had added.
                info.roleDescription = null
            }
        })
    }

    /**
     * Returns true only when accessibility is on and touch exploration is also on, so a service
     * without touch exploration yields false.
     */
    fun isScreenReaderEnabled(context: Context): Boolean {
        val accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        return accessibilityManager.isEnabled && accessibilityManager.isTouchExplorationEnabled
    }

    /**
     * Speak custom string with Talkback
     * */
    fun talkback(text: String) {
        // Uses the application instance rather than a caller context, so it can be called with no
        // view or activity at hand.
        val application = SyneniaReaderApplication.instance
        (application.getSystemService(Context.ACCESSIBILITY_SERVICE)
                as? AccessibilityManager)?.let { accessibilityManager ->
            if (accessibilityManager.isEnabled) {
                val event = AccessibilityEvent.obtain()
                // An announcement event makes the screen reader speak the text without moving
                // focus.
                event.eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
                event.text.add(text)
                accessibilityManager.sendAccessibilityEvent(event)
            }
        }
    }
}
