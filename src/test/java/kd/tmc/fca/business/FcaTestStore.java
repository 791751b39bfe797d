/*
 * Test support: open gives each test a fresh in-memory database, sets the request user to 1, and
 * loads the shared master data and then the test's own records. add, op and load then work on that
 * database, so open must be called first.
 */
package kd.tmc.fca.business;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Host;
import standin.Store;

/**
 * 测试数据：每个测试一个内存库，装入共享的主数据（master.json）与测试自己的单据
 */
public final class FcaTestStore {

    /**
     * Discards every byte; it is passed to Host.load so loading prints nothing.
     */
    private static final PrintStream QUIET = new PrintStream(new OutputStream() {
        @Override
        public void write(int b) {
        }
    });

    private FcaTestStore() {
    }

    public static void open(String billsJson) {
        // A random name keeps tests apart, and DB_CLOSE_DELAY=-1 keeps the in-memory database
        // alive after its connections close.
        Store.open("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        RequestContext.get().setUserId("1");
        try (InputStream in = FcaTestStore.class.getResourceAsStream("/master.json")) {
            Host.load(JSON.parseObject(in, JSONObject.class, Feature.OrderedField), QUIET);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        add(billsJson);
    }

    /** more records into the open store; single quotes stand for double quotes */
    public static void add(String json) {
        // OrderedField keeps records in their written order; a value cannot hold a literal
        // apostrophe, since it would turn into a double quote.
        Host.load(JSON.parseObject(json.replace('\'', '"'), Feature.OrderedField), QUIET);
    }

    public static OperationResult op(String entity, String opKey, Object id, String... variables) {
        OperateOption option = OperateOption.create();
        // Variables come in name, value pairs, so their count must be even; for example "rule",
        // "UPAPPLY-UP" sets one variable.
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return OperationServiceHelper.executeOperate(opKey, entity, new Object[]{id}, option);
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
