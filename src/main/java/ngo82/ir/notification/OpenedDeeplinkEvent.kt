/*
 * Event carrying a deep-link id and an optional video link over EventBus.
 */
package ngo82.ir.notification

class OpenedDeeplinkEvent(
    var id: String,
    var video_link: String?
)
