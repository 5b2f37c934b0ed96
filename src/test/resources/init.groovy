// The tests' init.script (pom.xml): counts its runs in a system property.
System.setProperty("belvenix.initScriptRuns", String.valueOf(Integer.getInteger("belvenix.initScriptRuns", 0) + 1))
log.info("init script ran")
