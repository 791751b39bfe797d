/*
 * Base for wrappers that hold a Branch and run it with a scene id.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

public abstract class AbstractBranch<T> {

    protected Branch<T> branch;


    protected AbstractBranch(Branch<T> branch) {
        this.branch = branch;
    }

    /**
     * Subclasses get the item to process and a scene id to pass along.
     */
    protected abstract void invoke(T t,String sceneId);

}
