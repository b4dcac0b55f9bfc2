// Placeholder for the OM SDK service script: the OMID stand-in in stubs/ injects it as is.
var omidStandIn = true;
