/*
 * Carries a default text, a resource key and a project name, and resolves them through
 * ResManager.loadKDString each time loadKDString is called. Enum constants can therefore keep one
 * instance each and still get the label in the current language at call time rather than at
 * construction.
 */
package kd.tmc.fca.common.bridge;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言文本
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String defaultText;
    private final String resourceKey;
    private final String projectName;

    public MultiLangEnumBridge(String defaultText, String resourceKey, String projectName) {
        this.defaultText = defaultText;
        this.resourceKey = resourceKey;
        this.projectName = projectName;
    }

    public String loadKDString() {
        return ResManager.loadKDString(defaultText, resourceKey, projectName);
    }
}
