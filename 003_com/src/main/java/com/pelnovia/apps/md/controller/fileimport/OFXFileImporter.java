package com.pelnovia.apps.md.controller.fileimport;

import com.pelnovia.apps.md.controller.olb.ofc.OFCConnection;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.apps.md.view.PelnoviaUI;

import java.util.Arrays;
import java.util.List;

/**
 * This class is used for importing OFX, QFX and OFC file sources.
 */
public class OFXFileImporter extends FileImporter {
    public static final List<String> OFX_MIME_TYPES = Arrays.asList(
            "application/vnd.intu.qbo", "application/vnd.intu.ofx", "application/vnd.intu.qfx",
            "application/ofx", "application/x-ofx");
    public static final List<String> FILE_EXTENSIONS = Arrays.asList("ofx", "qfx", "ofc");

    OFXFileImporter(PelnoviaUI ui, FileImportSpec spec) {
        super(ui, spec);
    }

    @Override
    public void doImport() throws Exception {
        // OFC files use the OFC connection; everything else is handled as OFX
        if (this.spec.getFileExtension().equalsIgnoreCase("ofc")) {
            OFCConnection ofc = new OFCConnection(this.spec.getUIProxy());
            ofc.processDownloadedOFC(getInput());
        } else {
            // OFX
            OFXConnection ofx = new OFXConnection(null, this.spec.getUIProxy());
            ofx.processDownloadedOFX(getInput());
        }
    }
}
