package app.ui2

/** A study room as the rooms screen lists it; memberCount comes first, as StudyRoomCreator builds it. */
data class StudyRoom(
    val memberCount: Int,
    @JvmField val code: String,
    @JvmField val name: String,
    val creatorName: String,
    val category: String,
    @JvmField val isPrivate: Boolean,
    val createdAt: Long = System.currentTimeMillis()
)

/** One student in a room; [initial] is the letter drawn in the avatar circle. */
data class StudyRoomMember(
    val deviceId: String,
    val name: String,
    val initial: String,
    @JvmField val isStudying: Boolean,
    val currentSubject: String,
    val elapsedMinutesToday: Int,
    @JvmField val isSelf: Boolean
) {
    /**
     * This is the same string as initial. A member carries no image, only the letter.
     */
    val avatar: String get() = initial
}

/** The rooms screen's name for a member. */
typealias RoomMember = StudyRoomMember

/** A notice shown in a room: a title and a quoted message. */
data class RoomNotice(val title: String, val message: String)

/** Type of StudyRoomsScreen.activeRoomHeaderRenderer, a slot that nothing fills. */
class ActiveRoomHeaderRenderer
