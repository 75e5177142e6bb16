package se.synenia.media.reader.talkbackmanager

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.Button

import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.base.R

import unnamed.d28
import unnamed.r4
import unnamed.y3
import unnamed.z4

/**
 * Sets accessibility delegates on views and sends spoken announcements; each apply call replaces
 * any delegate set before on the same view.
 */
object TalkbackManager {
    fun applyButtonRole(view: View) {
        d28.s(view, object : y3() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: z4) {
                // Calling super first keeps the default node info, and the lines after it override
                // only the role text.
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.b(r4.h)
                info.k(Button::class.java.name)
                // The role text comes from a string resource, so it follows the device language.
                info.q(view.context.getString(R.string.button))
            }
        })
    }

    fun applySubheading(view: View) {
        d28.s(view, object : y3() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: z4) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.q(view.context.getString(R.string.subheading))
            }
        })
    }

    fun applyTabRole(view: View) {
        d28.s(view, object : y3() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: z4) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.q(view.context.getString(R.string.tab))
                info.b(r4.g)
            }
        })
    }

    fun applyViewRole(view: View, role: String) {
        d28.s(view, object : y3() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: z4) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Caller passes already-localized text; nothing is looked up.
                info.q(role)
            }
        })
    }

    fun clearRole(view: View) {
        d28.s(view, object : y3() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: z4) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Null clears the role text the default node info would otherwise carry.
                info.q(null)
            }
        })
    }

    fun isScreenReaderEnabled(context: Context): Boolean {
        val accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        // Touch exploration must also be on, so an accessibility service that does not explore by
        // touch does not count as a screen reader.
        return accessibilityManager.isEnabled && accessibilityManager.isTouchExplorationEnabled
    }

    /**
     * Speak custom string with Talkback
     * */
    fun talkback(text: String) {
        // Uses the application context, so it can be called without a view or activity.
        val application = SyneniaReaderApplication.instance
        (application.getSystemService(Context.ACCESSIBILITY_SERVICE)
                as? AccessibilityManager)?.let { accessibilityManager ->
            if (accessibilityManager.isEnabled) {
                val event = AccessibilityEvent.obtain()
                event.eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
                event.text.add(text)
                accessibilityManager.sendAccessibilityEvent(event)
            }
        }
    }
}
