package com.almworks.jira.structure.api.forest;

/**
 * A plug-in module of another app that makes skeletons of query forests; the plug-in keeps these modules by their
 * complete keys. The project's files call no member of it directly yet.
 */
public interface SQuerySkeletonFactory {
}
