# Writes androidx.core.R from the core AAR's R.txt, as an app build would; every int gets its own id in package 0x7e.
$1 == "int" { if (!(($2) in ty)) ty[$2] = ++nt; v = sprintf("0x7e%02x%04x", ty[$2], ++n[$2]) }
$1 != "int" { v = $4; for (i = 5; i <= NF; i++) v = v " " $i }
{ body[$2] = body[$2] "    public static " $1 " " $3 " = " v ";\n" }
END { print "package androidx.core;\npublic final class R {"; for (t in body) print "  public static final class " t " {\n" body[t] "  }"; print "}" }
