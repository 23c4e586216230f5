// A stand-in for top.zibin.luban.CompressionPredicate, written from the app's callers: which paths
// get compressed.
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
