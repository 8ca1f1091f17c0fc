/*
 * Read-only holder for the status string an upload reply returns.
 */
package com.lanbero.lib_base.model;

/**
 * android_user.php返回的上传状态
 */
public class UploadResult {
    private String status;

    public String getStatus() {
        return status;
    }
}
