package ngo82.ir.notification

// fields of a Firebase message's data payload
data class MyMessage(
    val type: String?,
    val title: String?,
    val message: String?=null,
    val image: String?,
    val id: String?,
    val video_link: String?,
): java.io.Serializable
