/* Stand-in for the NetworkBench (tingyun) instrumentation SDK: the class marker it puts on instrumented classes. */
package com.networkbench.agent.impl.instrumentation;

public @interface NBSInstrumented {
}
