/*
 * Accepts a filename only when its last path segment, lowercased, ends in .mdtxn and does not
 * start with a dot.
 */
package com.zaltaria.tiksync

/*
accepts only .mdtxn transaction logs, not the txns.out file.
 */
class SyncerStrictTxnFileFilterClosure internal constructor() : Syncer.FilenameFilter {
    override fun accepts(filename: String?): Boolean {
        if (filename == null)
            return false
        // Lowercasing makes the suffix check case-insensitive, so LOG.MDTXN passes.
        var fname = filename.lowercase()
        // Only the text after the last '/' is tested, so a name such as .cache/a.mdtxn still
        // passes.
        val slashIdx = fname.lastIndexOf('/')
        if (slashIdx >= 0)
            fname = fname.substring(slashIdx + 1)

        //skip dotfiles.
        if (fname.startsWith("."))
            return false

        return when {

            // Names ending in .txn or .txns, and txns.out, fall through to else and are rejected.
            fname.endsWith(".mdtxn") ->
                true

            else ->
                false
        }
    }
}
