package nxd.dao;

import dbutil.lib.DateUtil;

class UnivData {

    public String kw = "";

    public Object data = null;

    public int timestamp = 0;

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public UnivData(String kw, Object data) {
        this.kw = kw;
        this.data = data;
        timestamp = DateUtil.currentTime();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

}
