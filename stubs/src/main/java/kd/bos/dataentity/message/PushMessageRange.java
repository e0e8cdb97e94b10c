// Stand-in for the host platform: whom a push message goes to.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage
}
