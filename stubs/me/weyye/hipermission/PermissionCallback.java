/*
 * Stand-in for the HiPermission library (me.weyye.hipermission), which no package registry
 * serves: what the caller hears about a permission check.
 */
package me.weyye.hipermission;

import java.io.Serializable;

public interface PermissionCallback extends Serializable {
    void onClose();

    void onFinish();

    void onDeny(String permission, int position);

    void onGuarantee(String permission, int position);
}
