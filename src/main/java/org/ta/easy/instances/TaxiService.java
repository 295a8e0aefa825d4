package org.ta.easy.instances;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.utils.base.ServicesTable;

/**
 * Один сервис такси из списка taxi_list; ключи те же, что у столбцов ServicesTable
 */
public class TaxiService {
    private final int mId;
    private final String mProtocol;
    private final String mIp;
    private final String mFormat;
    private final String mDetail;

    /**
     * @param row ряд taxi_list
     * @throws JSONException если в ряду нет одного из ключей
     */
    public TaxiService(final JSONObject row) throws JSONException {
        mId = row.getInt(ServicesTable.Columns.ID);
        mProtocol = row.getString(ServicesTable.Columns.PROTOCOL);
        mIp = row.getString(ServicesTable.Columns.IP);
        mFormat = row.getString(ServicesTable.Columns.FORMAT);
        mDetail = row.getString(ServicesTable.Columns.DETAIL);
    }

    public int getId() { return mId; }

    public String getProtocol() { return mProtocol; }

    public String getIp() { return mIp; }

    public String getFormat() { return mFormat; }

    public String getDetail() { return mDetail; }
}
