/*
 * Stand-in for the HiPermission library (me.weyye.hipermission), which no package registry
 * serves: one permission to ask for, with its label and icon.
 */
package me.weyye.hipermission;

public class PermissionItem {
    public final String Permission;
    public final String PermissionName;
    public final int PermissionIconRes;

    public PermissionItem(String permission, String permissionName, int permissionIconRes) {
        Permission = permission;
        PermissionName = permissionName;
        PermissionIconRes = permissionIconRes;
    }
}
