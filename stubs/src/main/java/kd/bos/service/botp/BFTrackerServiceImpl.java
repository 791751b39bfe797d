// Stand-in for the platform's kd.bos.service.botp.BFTrackerServiceImpl: the write-back of target bills onto their
// source bills follows the write-back rules of the conversion platform; none are configured here, so nothing is written.
package kd.bos.service.botp;

import kd.bos.dataentity.entity.DynamicObject;

public class BFTrackerServiceImpl {

    public void invokeWriteBack(String opKey, String entityKey, DynamicObject[] bills) {
        // no write-back rules
    }
}
