/*
 * Maps the type names used in config to Requirement subclasses and builds requirement lists from a
 * section whose children are each one requirement. loadRequirements resolves each child's type
 * through fromName and creates the subclass by reflection. Every listed class therefore needs a
 * constructor taking a single ConfigurationSection.
 */
package com.obsavex.playereconomy.menu.requirement;

import com.obsavex.olziemenu.framework.Requirement;
import com.obsavex.playereconomy.utils.EconomyUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

public enum RequirementType {

    HAS_PERMISSION(PermissionRequirement.class),
    HAS_MONEY(MoneyRequirement.class),
    STRING_EQUALS(StringEqualsRequirement.class),;

    private final Class<? extends Requirement> requirementClass;
    RequirementType(Class<? extends Requirement> requirementClass) {
        this.requirementClass = requirementClass;
    }

    public Class<? extends Requirement> getRequirementClass() {
        return this.requirementClass;
    }

    /**
     * Matches case-insensitively with underscores read as spaces, so "has money", "Has_Money" and
     * "HAS_MONEY" all give HAS_MONEY. No match gives null.
     */
    public static RequirementType fromName(String name) {
        for (RequirementType type : RequirementType.values()) {
            if (type.name().replace("_", " ").equalsIgnoreCase(name.replace("_", " "))) return type;
        }
        return null;
    }

    public static List<Requirement> loadRequirements(ConfigurationSection section) {
        // Returns null when there is no section, which callers treat as no requirements, and an
        // empty list for an empty section.
        if (section == null) return null;
        List<Requirement> requirements = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection requirement = section.getConfigurationSection(key);
            EconomyUtils.logMinorDebug(section + " " + key);
            String typeName = requirement == null ? null : requirement.getString("type");
            RequirementType type = typeName == null ? null : RequirementType.fromName(typeName);
            // Unknown or missing types, and entries that are no section, are logged and skipped,
            // so the remaining requirements still apply.
            if (type == null) {
                EconomyUtils.logInfo("Invalid requirement type: " + typeName);
                continue;
            }
            try {
                Requirement requirementInstance = type.getRequirementClass().getDeclaredConstructor(ConfigurationSection.class).newInstance(requirement);
                requirements.add(requirementInstance);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return requirements;
    }
}
