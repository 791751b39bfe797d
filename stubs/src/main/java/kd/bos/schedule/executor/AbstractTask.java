// Stand-in for the platform's kd.bos.schedule.executor.AbstractTask: a scheduled task, run by the start's task command.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
