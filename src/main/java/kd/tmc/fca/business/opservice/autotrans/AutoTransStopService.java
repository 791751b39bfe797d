/*
 * Requests a stop for intelligent-allocation runs by writing a "stop" flag into the iep
 * application cache for each selected record that has a gl_intellexecschema row.
 */
package kd.tmc.fca.business.opservice.autotrans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @description:智能拨款停止服务
 */
public class AutoTransStopService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Object> intellExceIds = new ArrayList<>();
        Arrays.asList(dataEntities).stream().forEach((dataEntity) -> {
            intellExceIds.add(dataEntity.get("id"));
        });
        
        DynamicObject[] intellExces = TmcDataServiceHelper.load("gl_intellexecschema","id,sheduleplanid"
        		,new QFilter[]{new QFilter("id","in",intellExceIds)});
        for(DynamicObject intellExce : intellExces) {
        	// Records without a schema row are not loaded and so get no flag.
        	setStopFlag(intellExce.getLong("id"));	
        }
    }
    
    private void setStopFlag(long schemaId) {
        IAppCache iAppCache = AppCache.get("iep");
        // Key example: schema id 42 gives "iep-intllaccountschema-42stop-flag", with no separator
        // before "stop". The flag is only written here, never cleared.
        iAppCache.put("iep-intllaccountschema-" + schemaId + "stop-flag", "stop");
    }
}
