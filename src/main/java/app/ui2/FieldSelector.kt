/*
 * Turns a value into a display key: kind 0 reads a study room member's name, and any other kind
 * casts the value to String.
 */
package app.ui2

class FieldSelector(private val kind: Int) : (Any?) -> Any {
    companion object {
        val MEMBER_NAME: FieldSelector = FieldSelector(0)
        val IDENTITY: FieldSelector = FieldSelector(1)
    }
    override fun invoke(value: Any?): Any = when (kind) {
        0 -> (value as StudyRoomMember).name
        else -> value as String
    }
}
