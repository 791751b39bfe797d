// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityState: whether an object came from the store.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
