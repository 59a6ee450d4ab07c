{
  "stand_in": "Plain stand-in for the header server's config, served by python3 -m http.server from stubs/server (see README).",
  "adpage_1": 2,
  "adpage_2": 12,
  "adpage_3": 2,
  "adpage_4": 0,
  "pb_type": 0,
  "inters_thres": 6,
  "inters_rate": 3,
  "ma_count": 2,
  "ma_icon0": "http://127.0.0.1:8765/beautyselfie/app1.png",
  "ma_title0": "Sample App One",
  "ma_uri0": "market://details?id=com.example.sampleone",
  "ma_icon1": "http://127.0.0.1:8765/beautyselfie/app2.png",
  "ma_title1": "Sample App Two",
  "ma_uri1": "market://details?id=com.example.sampletwo"
}
