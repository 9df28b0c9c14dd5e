package site.cymetor

import androidx.documentfile.provider.DocumentFile

// Orders segment files by their numeric name; names that aren't "<number>.ts" sort last.
class TsFileNameComparator : Comparator<DocumentFile> {
    /**
     * A null name or one that isn't a number maps to Int.MAX_VALUE, so all such files compare
     * equal.
     */
    override fun compare(o1: DocumentFile, o2: DocumentFile): Int {
        val num1 = o1.name?.removeSuffix(".ts")?.toIntOrNull() ?: Int.MAX_VALUE
        val num2 = o2.name?.removeSuffix(".ts")?.toIntOrNull() ?: Int.MAX_VALUE

        return num1.compareTo(num2)
    }
}
