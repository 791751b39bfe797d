/*
 * Mirrors each saved intelligent-allocation record into a gl_intellexecschema row with the same
 * id, creating that row or updating it. getSelector makes sure the fields copied later are
 * selected on the records. For each record, process chooses between a new schema object and the
 * stored one. createExecSchema then copies the header fields, fills or adds the single operation
 * entry, and saves the schema in its own new transaction, one record at a time.
 */
package kd.tmc.fca.business.opservice.autotrans;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fca.common.enums.FcaTransTypeEnum;

/**
 * @description:智能拨款保存服务
 */
public class AutoTransSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the record fields that createExecSchema reads, such as txtdesc, comment, datafilter
        // and sheduleplanid, to the fields the service selects.
        List<String> selector = super.getSelector();
	      selector.add("starttime");
	      selector.add("endtime");
	      selector.add("txtdesc");
        selector.add("status");
        selector.add("creator");
        selector.add("modifier");
        selector.add("enable");
        selector.add("createtime");
        selector.add("modifytime"); 
        selector.add("masterid");
        selector.add("datafilter");
	      selector.add("comment");
	      selector.add("sheduleplanid");
        return selector;
    }
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 处理执行计划：新增修改
    	for(DynamicObject autoTrans:dataEntities) {
    		//数据库获取执行计划
    		DynamicObject intellExecSchema = null;
    		
    		// Existence is checked on fca_autotrans by the record's id. When the record is found,
    		// the schema is looked up by that same id, and a schema that is still missing falls
    		// back to a new object below.
    		boolean exists = TmcDataServiceHelper.exists(autoTrans.getPkValue(), "fca_autotrans");
    		if(!exists) {
    			intellExecSchema = TmcDataServiceHelper.newDynamicObject("gl_intellexecschema");	
    		}else {
    			intellExecSchema = TmcDataServiceHelper.loadSingle("gl_intellexecschema",
    					"datafilter,status,sheduleplanid,operationentry,oper,remark,"
    					+ "creator,executor,modifier,enable,createtime,modifytime,responsibleperson,exceplan,masterid,endtime",
    					new QFilter[]{new QFilter("id","=",autoTrans.getPkValue())});
    		}
    		if(intellExecSchema == null) {
    			intellExecSchema = TmcDataServiceHelper.newDynamicObject("gl_intellexecschema");
    		}
    		
    		createExecSchema(autoTrans,intellExecSchema);
    	}
    }
    
    /**
     * 创建或者更新执行计划
     * @param autoTrans
     * @param intellExecSchema
     */
    private void createExecSchema(DynamicObject autoTrans, DynamicObject intellExecSchema) {
    	intellExecSchema.set("number",autoTrans.getString("number"));
    	intellExecSchema.set("name",autoTrans.getString("name"));
    	intellExecSchema.set("status",BillStatusEnum.AUDIT.getValue());
    	// The record must have a creator. Its id fills creator, executor and responsibleperson,
    	// and also modifier when no modifier is set.
    	intellExecSchema.set("creator",autoTrans.getDynamicObject("creator").getPkValue());
    	intellExecSchema.set("executor",autoTrans.getDynamicObject("creator").getPkValue());
    	intellExecSchema.set("creator",autoTrans.getDynamicObject("creator").getPkValue());
    	
    	if(autoTrans.getDynamicObject("modifier") == null) {
    		intellExecSchema.set("modifier",autoTrans.getDynamicObject("creator").getPkValue());
    	}else {
    		intellExecSchema.set("modifier",autoTrans.getDynamicObject("modifier").getPkValue());
    	}
		
    	intellExecSchema.set("enable",autoTrans.get("enable"));
    	intellExecSchema.set("createtime",autoTrans.getDate("createtime"));
    	intellExecSchema.set("modifytime",autoTrans.getDate("modifytime"));
    	intellExecSchema.set("responsibleperson",autoTrans.getDynamicObject("creator").getPkValue());
    	// The schema's exceplan takes the record's txtdesc text.
    	intellExecSchema.set("exceplan",autoTrans.get("txtdesc"));
    	intellExecSchema.set("masterid",autoTrans.get("masterid"));
    	intellExecSchema.set("endtime",autoTrans.getDate("endtime"));
    	intellExecSchema.set("sheduleplanid",autoTrans.get("sheduleplanid"));

    	String type = autoTrans.getString("type");
    	
    	DynamicObjectCollection entrys = intellExecSchema.getDynamicObjectCollection("operationentry");
    	// On an existing schema, only the remark and datafilter of the first entry are refreshed;
    	// oper is not recomputed, even if the record's type has changed.
    	if(entrys.size()!= 0) {
	    	DynamicObject entry = entrys.get(0);
	    	entry.set("remark",autoTrans.getString("comment"));
	    	entry.set("datafilter",autoTrans.getString("datafilter"));
    	}else {
    		// A new schema takes the record's id, which lets the enable, delete, execute and stop
    		// services find it by record id.
    		intellExecSchema.set("id",autoTrans.get("id"));
    		
	    	DynamicObject  newRow = entrys.addNew();
	    	newRow.set("bussiness","fca_autotrans");
	    	
	    	// The TRANSFER type maps to operation executetransfer; any other type, including null,
	    	// maps to execautotrans.
	    	if(FcaTransTypeEnum.TRANSFER.getValue().equals(type)){
	    		//转账执行
	    		newRow.set("oper","executetransfer");
	    	}else {
	    		//拨款执行
	    		newRow.set("oper","execautotrans");
	    	}

	    	newRow.set("appid","/WJL3RFSDXE9");
	    	newRow.set("entity","fca_autotrans");
	    	newRow.set("remark",autoTrans.getString("comment"));
	    	newRow.set("datafilter",autoTrans.getString("datafilter"));
    	}
	
    	// Each schema is saved in a new transaction of its own, committed independently of the
    	// other records in the loop.
    	try (TXHandle tx = TX.requiresNew()) {
          TmcDataServiceHelper.save(new DynamicObject[]{intellExecSchema});
      }
	
    }

}
