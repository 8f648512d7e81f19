Greeting=Hello
Pnl.7.Text=Your name
