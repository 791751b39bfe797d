/*
 * Parameter for WriteDetailService: a map from a long id to a map of named values, carried through
 * the distributed-transaction framework, hence the serialVersionUID.
 */
package kd.tmc.fca.business.service;

import java.util.HashMap;

import kd.bos.kdtx.common.Param;

public class WriteDetailParam implements Param {

    private static final long serialVersionUID = 1L;
    
    private HashMap<Long, HashMap<String, Object>> recInfo;

    public HashMap<Long, HashMap<String, Object>> getRecInfo() {
        return recInfo;
    }

    public void setRecInfo(HashMap<Long, HashMap<String, Object>> recInfo) {
        this.recInfo = recInfo;
    }

}
