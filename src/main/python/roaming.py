"""Stateful triage of Zebra WFW roaming analysis reports, called once per report.

stateful_roaming_triage(report) takes one report (a JSON string with at least severity,
wlanCode and reasonscodes) and keeps the reports of the roam in progress between calls:

- every report is added to the roam in progress;
- a report whose severity is INFO or ERROR completes the roam; WARNING reports stay in it;
- an issue occurred in the roam when any of its reports has severity ERROR or WARNING;
- the roaming event describes the completing report: its wlanCode and the reasons that
  codes.json gives for it and for its reasonscodes.

It returns JSON: once a roam completes, {"roaming_event": <text>, "analysis_events": [the roam's
reports], "issue_occurred": <bool>}, and the next report starts a new roam; before that,
{"analysis_events": [the reports so far], "issue_occurred": <bool>}, without roaming_event.
"""
import json
import os

_CODES_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "assets", "codes.json")


def _load_reasons():
    """code -> reason from every list of codes.json; empty when the file is not there."""
    try:
        with open(_CODES_FILE) as codes:
            lists = json.load(codes).values()
    except (OSError, ValueError):
        return {}
    return {entry["code"]: entry["reason"] for entries in lists for entry in entries}


_REASONS = _load_reasons()
_roam = []


def _describe(report):
    code = str(report.get("wlanCode"))
    text = "WLAN code %s: %s" % (code, _REASONS.get(code, "unknown"))
    reasons = [str(r.get("reasoncode")) for r in report.get("reasonscodes") or [] if r.get("reasoncode") is not None]
    if reasons:
        text += " (reasons: %s)" % ", ".join("%s %s" % (r, _REASONS.get(r, "unknown")) for r in reasons)
    return "Roam %s, %s" % ("failed" if report.get("severity") == "ERROR" else "completed", text)


def stateful_roaming_triage(report):
    global _roam
    report = json.loads(report)
    _roam.append(report)
    result = {
        "analysis_events": list(_roam),
        "issue_occurred": any(r.get("severity") in ("ERROR", "WARNING") for r in _roam),
    }
    if report.get("severity") in ("INFO", "ERROR"):
        result["roaming_event"] = _describe(report)
        _roam = []
    return json.dumps(result)
