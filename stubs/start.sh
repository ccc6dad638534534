#!/usr/bin/env bash
# Starts what the library talks to, on this machine, unless it is running already:
#   Redis on 6379 (Debian's redis-server), with solr_master and solr_slaves set;
#   two search servers (Solr 3.6 in the stand-in of stubs/solr-server) on 8983 and 8984,
#   8983 being also the master.
# With PORT [CONTEXT] it starts only one more search server there, e.g. "83 /bjga-search".
# Server homes and logs lie in stubs/solr-server/target.
set -eu
cd "$(dirname "$0")/.."
stub=stubs/solr-server

start_solr() {
  local port=$1 context=${2:-/solr}
  local url="http://localhost:$port$context/commons/solrinfo.jsp"
  curl -sf "$url" > /dev/null && return 0
  [ -f $stub/target/cp.txt ] || mvn -q -B -f $stub/pom.xml package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
  local home=$PWD/$stub/target/home-$port
  [ -d "$home" ] || cp -r conf/solr "$home"
  nohup java -Xmx512m -cp "$stub/target/classes:$(cat $stub/target/cp.txt)" stubs.SolrServerStub \
    "$port" "$context" "$home" > "$stub/target/solr-$port.log" 2>&1 &
  for _ in $(seq 120); do
    curl -sf "$url" > /dev/null && return 0
    sleep 0.5
  done
  echo "the search server on port $port did not answer; see $stub/target/solr-$port.log" >&2
  return 1
}

if [ $# -gt 0 ]; then
  start_solr "$@"
  exit
fi

redis-cli -p 6379 ping > /dev/null 2>&1 || redis-server --port 6379 --daemonize yes --save "" --appendonly no > /dev/null
for _ in $(seq 20); do redis-cli -p 6379 ping > /dev/null 2>&1 && break; sleep 0.5; done
start_solr 8983
start_solr 8984
redis-cli -p 6379 set solr_master localhost:8983 > /dev/null
redis-cli -p 6379 set solr_slaves localhost:8983,localhost:8984 > /dev/null
echo "Redis on 6379; search servers on 8983 (master and slave) and 8984 (slave)"
