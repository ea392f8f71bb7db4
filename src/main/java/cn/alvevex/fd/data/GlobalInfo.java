/*
 * Data holder for a tag, two string chunk counts and file entries.
 */
package cn.alvevex.fd.data;

import java.util.List;

import lombok.Data;

@Data
public class GlobalInfo {
    String tag;
    String chunk_num;
    String ruminated_chunk_num;
    List<FileInfo> files;
}
