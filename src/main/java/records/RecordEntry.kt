package records

/** One listed record: its shown name, its category and its key. */
class RecordEntry(val name: String, val category: String, val key: String)
