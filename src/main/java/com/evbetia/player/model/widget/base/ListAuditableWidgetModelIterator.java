/*
 * Keeps a slideshow item only when the base iterator accepts it and no entry of the shared social
 * audit list rejects the id of its social item. Items that are not social, or have no media or no
 * id, are never rejected. The audit list is read on each check, so a new list set through
 * SocialAudit applies from the next check on.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Iterator over social items that also skips the items the screen's social audit rejects: an
 * audit item {"id": ..., "approved": false} names a rejected social item.
 */
public class ListAuditableWidgetModelIterator extends ListWidgetModelIterator {

    public ListAuditableWidgetModelIterator(int defaultDuration) {
        super(defaultDuration);
    }

    @Override
    protected boolean isItemValid(WidgetModel<?> item) {
        // The base check runs first, so the audit scan only runs for items the base already
        // accepts.
        return super.isItemValid(item) && !isRejected(item);
    }

    private static boolean isRejected(WidgetModel<?> item) {
        if (!(item instanceof SocialMediaWidgetModel)) {
            return false;
        }
        ISocialData media = ((SocialMediaWidgetModel) item).getMedia();
        String id = media != null ? media.getId() : null;
        if (id == null) {
            return false;
        }
        for (JsonObject audit : SocialAudit.getSocialAuditItems()) {
            JsonElement auditId = audit.get("id");
            JsonElement approved = audit.get("approved");
            // Rejection needs both a matching id and an approved value that is explicitly false.
            // An entry with approved missing or not a primitive keeps the item.
            if (auditId != null && auditId.isJsonPrimitive() && id.equals(auditId.getAsString())
                    && approved != null && approved.isJsonPrimitive() && !approved.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
