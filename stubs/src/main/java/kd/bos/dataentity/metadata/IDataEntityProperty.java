// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityProperty: a field of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();
}
