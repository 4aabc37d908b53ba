package com.evbetia.player.offline;

/**
 * One social audit entry of the offline screen JSON; the offline import writes none.
 */
class SocialAuditItemDTO {
}
