// Stand-in for the form platform's metadata element: a thing with a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
