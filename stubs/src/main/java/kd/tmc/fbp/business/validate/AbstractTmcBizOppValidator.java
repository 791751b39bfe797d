// Stand-in for the TMC base library's kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator: a validator that
// receives the operation's bills.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    /** the fields to load; the stand-in platform loads every field */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void validate() {
        validate(dataEntities);
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;
}
