/*
 * Walks every target key in ascending order. For each target entry it looks up the first source
 * entry under the same key with the same field key, and skips the target when none exists. A
 * check-source target requires the source value to equal the target value. Any other target
 * requires its value to relate to the source value by its own symbol. Each failure goes under its
 * key into a new result tree, which is returned; an empty tree means everything matched.
 */
package kd.tmc.fca.common.compare;

import java.math.BigDecimal;
import java.util.Objects;

import kd.tmc.fca.common.enums.SymbolEnum;

/**
 * 按键与字段比对源单与目标单数据；源单中没有对应数据的不比对
 */
public class CompareServiceImpl implements CompareService {

    private final BPlusTree<Long, CompareData> sourceTree;
    private final BPlusTree<Long, CompareData> targetTree;

    public CompareServiceImpl(BPlusTree<Long, CompareData> sourceTree, BPlusTree<Long, CompareData> targetTree) {
        this.sourceTree = sourceTree;
        this.targetTree = targetTree;
    }

    @Override
    public BPlusTree<Long, CompareResult> invoke() {
        BPlusTree<Long, CompareResult> resultTree = new BPlusTree<>();
        for (Long key : targetTree.keys()) {
            for (CompareData target : targetTree.search(key)) {
                CompareData source = sourceTree.search(key).stream()
                        .filter(s -> s.getFieldKey().equals(target.getFieldKey())).findFirst().orElse(null);
                if (source == null) {
                    continue;
                }
                if (target.isCheckSource()) {
                    if (!matches(source.getValue(), target.getValue(), SymbolEnum.EQUALS)) {
                        resultTree.insert(key, new CompareResult(target, target.getDisplayName()));
                    }
                } else if (!matches(target.getValue(), source.getValue(), target.getSymbolEnum())) {
                    resultTree.insert(key, new CompareResult(target, source.getDisplayName()));
                }
            }
        }
        return resultTree;
    }

    private boolean matches(Object value, Object other, SymbolEnum symbol) {
        if (value instanceof Number && other instanceof Number) {
            // Numbers are compared as BigDecimal built from their string form. Integer 5 and
            // BigDecimal 5.00 therefore compare as 0 and match, where equals would report a
            // difference.
            int compare = new BigDecimal(value.toString()).compareTo(new BigDecimal(other.toString()));
            // Any symbol other than LESS_EQUALS means equality. With LESS_EQUALS, target 3 against
            // source 5 gives compare -1 and passes, while target 6 fails.
            return symbol == SymbolEnum.LESS_EQUALS ? compare <= 0 : compare == 0;
        }
        // For non-numeric pairs the symbol is ignored and plain equality decides, with two nulls
        // counting as a match.
        return Objects.equals(value, other);
    }
}
