package com.zaltaria.tiksync

/*
used by the Syncer to differentiate transaction files from other files.
 */
class SyncerTxnFilenameFilterClosure internal constructor() : Syncer.FilenameFilter {
    override fun accepts(filename: String?): Boolean {
        if (filename == null)
            return false
        // Matching ignores case and uses only the last path segment.
        var fname = filename.lowercase()
        val slashIdx = fname.lastIndexOf('/')
        if (slashIdx >= 0)
            fname = fname.substring(slashIdx + 1)

        //skip dotfiles.
        if (fname.startsWith("."))
            // The dotfile check comes first, so ".txns.out" is rejected even though it ends in a
            // txn extension.
            return false

        //txns.out is a special case
        if (fname == "txns.out")
            // Exact match only; a name such as "old.txns.out" falls through and is rejected.
            return true

        return when {

            fname.endsWith(".txns") ->
                true

            // ".txns" and ".txn" are separate suffixes; neither one matches the other.
            fname.endsWith(".txn") ->
                true

            fname.endsWith(".mdtxn") -> true

            else ->
                false
        }
    }
}
