/*
 * A callback through which the attachment views report opens and delete requests.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;

public interface AttachmentHolder {

    public void attachmentPressed();
    public void deleteAttachment(AbstractTxn txn, String attachmentID);

}
