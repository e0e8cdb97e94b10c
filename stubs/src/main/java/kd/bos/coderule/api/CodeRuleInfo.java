// Stand-in for the host platform: a code rule (the stand-in's numbers need nothing from it).
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
