package com.evbetia.player.app.report.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom key/value pairs, stored as JSON in the shared store under "customExtraInfo".
 */
public class ExtraValuePlayerInfoModelList {
    private List<ExtraValuePlayerInfoModel> list = new ArrayList<>();

    public List<ExtraValuePlayerInfoModel> getList() {
        return list;
    }
}
