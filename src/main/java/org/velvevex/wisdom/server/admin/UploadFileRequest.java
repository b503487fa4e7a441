/*
 * Authorized request that carries the tablet id, username, category, file name and file data as
 * strings.
 */
package org.velvevex.wisdom.server.admin;

import org.velvevex.wisdom.server.AuthorizedRequest;

public class UploadFileRequest extends AuthorizedRequest {
    public String tabletId;
    public String username;
    public String category;
    public String fileName;
    public String data;
}
